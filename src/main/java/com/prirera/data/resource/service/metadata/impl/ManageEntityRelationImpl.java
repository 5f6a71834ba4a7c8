/*
 * Provides 'Manage' as the default code for EntityRelationManager and adds nothing else.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

/**
 * 管理库实体关系Impl
 */
@Service
public class ManageEntityRelationImpl extends EntityRelationManager {

    /**
     * 获取默认编码
     */
    @Override
    public String getDefaultCode() {
        return "Manage";
    }

}
