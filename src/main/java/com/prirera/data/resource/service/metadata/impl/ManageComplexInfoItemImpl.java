/*
 * Provides 'Manage' as the default code for ComplexInfoItemManager and inherits everything else
 * unchanged.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

/**
 * 管理库的 复杂项信息 获取实现类
 *
 */
@Service
public class ManageComplexInfoItemImpl extends ComplexInfoItemManager {

    /**
     * 获取默认编码
     */
    @Override
    public String getDefaultCode() {
        return "Manage";
    }

}
