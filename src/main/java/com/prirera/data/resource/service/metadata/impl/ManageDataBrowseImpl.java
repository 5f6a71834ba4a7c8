/*
 * Provides 'Manage' as the default code for DataBrowseManager and overrides selectInfo to return a
 * string built from that code and the directory id.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

/**
 * 管理库的获取实现类
 *
 */
@Service
public class ManageDataBrowseImpl extends DataBrowseManager {
    /**
     * 获取默认编码
     */
    @Override
    public String getDefaultCode() {
        return "Manage";
    }

    /**
     * 有异于抽象类中的方法
     */
    @Override
    public Object selectInfo(int directoryId) {
        return "管理库的Service经过了一系列独有的业务逻辑得出: " + getDefaultCode() + "  " + directoryId;
    }
}
