package com.prirera.dcbase.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.SmsLogUtil: only the members this service calls.
 * The SMS send log is an entry of the platform log (CommonLogDTO on the "DC.Standard.log" queue): a system entry
 * when the send succeeded, an error entry with the reply's message otherwise.
 */
public class SmsLogUtil {

    public static String dateFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static void recordSmsSendLog(ResultEntity<?> sendResult, String name, String content, String tokenId) {
        boolean success = sendResult != null && Integer.valueOf(0).equals(sendResult.getCode());
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation("发送短信【" + name + "】，内容：" + content + (success ? "，发送成功" : "，发送失败"));
        if (!success) {
            logDTO.setStackInformation(sendResult == null ? null : sendResult.getMsg());
        }
        logDTO.setLogLevel(success ? FrameConst.Log.LOG_LEVEL_SYSTEM : FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }
}
