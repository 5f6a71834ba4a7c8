/*
 * Binds the inherited ImportStandardEntityManager behaviour to the "Apply" resource code as a
 * Spring service.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

/**
 * 申请资源管理实现
 */
@Service
public class ApplyImportStandardEntityImpl extends ImportStandardEntityManager {

    @Override
    public String getDefaultCode() {
        return "Apply";
    }
}
