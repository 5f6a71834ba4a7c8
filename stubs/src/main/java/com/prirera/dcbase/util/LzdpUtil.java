package com.prirera.dcbase.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO;
import com.prirera.framework.utils.HttpClientUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.LzdpUtil: only the members this service calls.
 * <p>
 * Asks the LZDP dashboard platform (data-center.site-request-url.lzdp-api) which dashboards use a table or fields of
 * it, and removes them, with the headers LZDPApiImpl sends (mcode, token). POST, JSON body
 * {"table_id", "plat_code"[, "fields": [{field_id, field_name, field_new_name}]]}, to
 * dashboard/getTableUsedInfo, dashboard/getFieldUsedInfo, dashboard/deleteTable and dashboard/deleteFields; the reply
 * is a ResultEntity whose obj is the usage list (table) or a map field id -> usage list (fields). A reply with a
 * code other than 0 throws.
 */
@Component
public class LzdpUtil {

    private static String lzdpApi;

    @Value("${data-center.site-request-url.lzdp-api:null}")
    public void setLzdpApi(String url) {
        lzdpApi = url;
    }

    public static List<DashBoardUsageVO> getTableUsedInfo(String tableId, String platCode, String tokenId) {
        Object obj = post("dashboard/getTableUsedInfo", body(tableId, null, platCode), tokenId);
        return obj == null ? null : JSON.parseArray(JSON.toJSONString(obj), DashBoardUsageVO.class);
    }

    public static void deleteTable(String tableId, String platCode, String tokenId) {
        post("dashboard/deleteTable", body(tableId, null, platCode), tokenId);
    }

    public static Map<Long, List<DashBoardUsageVO>> getFieldUsedInfo(String tableId, List<Map<String, Object>> fields, String platCode, String tokenId) {
        Object obj = post("dashboard/getFieldUsedInfo", body(tableId, fields, platCode), tokenId);
        if (obj == null) {
            return null;
        }
        Map<Long, List<DashBoardUsageVO>> result = new HashMap<>();
        ((JSONObject) JSON.toJSON(obj)).forEach((fieldId, usage) ->
                result.put(Long.valueOf(fieldId), JSON.parseArray(JSON.toJSONString(usage), DashBoardUsageVO.class)));
        return result;
    }

    public static void deleteFields(String tableId, List<Map<String, Object>> fields, String platCode, String tokenId) {
        post("dashboard/deleteFields", body(tableId, fields, platCode), tokenId);
    }

    private static Map<String, Object> body(String tableId, List<Map<String, Object>> fields, String platCode) {
        Map<String, Object> body = new HashMap<>();
        body.put("table_id", tableId);
        body.put("plat_code", platCode);
        if (fields != null) {
            body.put("fields", fields);
        }
        return body;
    }

    private static Object post(String api, Map<String, Object> body, String tokenId) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("mcode", "DataCenter");
        headers.put("token", tokenId + "#" + System.currentTimeMillis());
        String reply = HttpClientUtil.post(lzdpApi + "/" + api, JSON.toJSONString(body), headers);
        JSONObject result = JSON.parseObject(reply);
        if (result == null || !Integer.valueOf(0).equals(result.getInteger("code"))) {
            throw new IllegalStateException("LZDP接口" + api + "调用失败：" + (result == null ? reply : result.getString("msg")));
        }
        return result.get("obj");
    }
}
