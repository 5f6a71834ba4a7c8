/*
 * Provides 'Manage' as the default code for DataResourceManager; all other behaviour comes from
 * the parent class.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

/**
 * 管理库的获取实现类
 *
 */
@Service
public class ManageDataResourceImpl extends DataResourceManager {
    /**
     * 实现父抽象类中的方法
     */
    @Override
    public String getDefaultCode() {
        return "Manage";
    }
}
