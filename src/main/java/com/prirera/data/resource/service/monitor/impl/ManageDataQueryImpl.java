/*
 * Monitoring query for the "Manage" platform: it supplies only its platform code, while both the
 * interface-name and user-name lookups return null.
 */
package com.prirera.data.resource.service.monitor.impl;

import org.springframework.stereotype.Service;

/**
 * @Description 管理平台相关服务
 */
@Service
public class ManageDataQueryImpl extends PlatDataQueryManager {


    @Override
    public String getDefaultCode() {
        return "Manage";
    }

    @Override
    public String getInterfaceName(Integer tablePlatCode, Long interfaceId) {
        return null;
    }

    @Override
    public String getInvokeUserName(Long userId) {
        return null;
    }
}
