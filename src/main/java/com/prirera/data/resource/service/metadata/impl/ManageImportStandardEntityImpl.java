/*
 * Provides 'Manage' as the default code for ImportStandardEntityManager and inherits the rest
 * unchanged.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

/**
 * 管理库的 导入标准实体 导入实现类
 */
@Service
public class ManageImportStandardEntityImpl extends ImportStandardEntityManager {
    @Override
    public String getDefaultCode() {
        return "Manage";
    }
}
