/*
 * Answers monitoring queries for the "Collection" platform through DataInterfaceClient, passing
 * "Collection" as the platform code in each call. The interface count covers all interfaces when
 * no entity ids are given, and only the listed ones otherwise. The interface-name and user-name
 * lookups return "" instead of null when nothing is found, and the user lookup also returns "" on
 * any exception.
 */
package com.prirera.data.resource.service.monitor.impl;

import com.prirera.core.entity.vo.user.InterfaceUserVO;
import com.prirera.data.center.entity.vo.dcinterface.GetInterfaceInfoVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * @Description 采集接口相关服务
 */
@Service
public class CollectionDataQueryImpl extends PlatDataQueryManager {

    @Autowired
    private DataInterfaceClient interfaceClient;

    /**
     * 获取数据中心采集交换四个接口总量(包括接口调用数量)
     */
    public Integer getCollectionInterfaceCount(List<Long> entityIds, String tokenId) {
        // A null or empty id list asks for the platform-wide count.
        if (CollectionUtils.isEmpty(entityIds)) {
            return interfaceClient.getInterfaceCount("Collection", tokenId).getObj();

        } else {
            return interfaceClient.getInterfaceCountByEntityIds(entityIds, "Collection", tokenId).getObj();
        }
    }

    @Override
    public String getDefaultCode() {
        return "Collection";
    }

    @Override
    public String getInterfaceName(Integer tablePlatCode, Long interfaceId) {
        // The lookup uses only the interface id; tablePlatCode takes no part in it.
        ResultEntity<GetInterfaceInfoVO> dataInterfaceInfo = interfaceClient.getInterfaceInfoById(interfaceId, "Collection", "0");
        GetInterfaceInfoVO interfaceInfo = dataInterfaceInfo.getObj();
        if (!ObjectUtils.isEmpty(interfaceInfo)) {
            return interfaceInfo.getInterfaceName();
        }
        return "";
    }

    @Override
    public String getInvokeUserName(Long userId) {
        // Any exception from the remote call is swallowed and turned into "", so a missing name
        // never breaks a caller's listing.
        try {
            ResultEntity<InterfaceUserVO> interfaceUserById = interfaceClient.getInterfaceUserById("Collection", "0", userId);
            if (ObjectUtils.isEmpty(userId)) {
                return "";
            }
            InterfaceUserVO interfaceUser = interfaceUserById.getObj();

            if (ObjectUtils.isEmpty(interfaceUser)) {
                return "";
            }
            return interfaceUser.getUserName();
        } catch (Exception e) {
            return "";
        }
    }
}
