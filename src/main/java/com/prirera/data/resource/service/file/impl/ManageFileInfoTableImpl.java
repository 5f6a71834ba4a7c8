/*
 * A refresh-scoped Spring service built on FileInfoTableManager that overrides only
 * getDefaultCode, returning the code "Manage".
 */
package com.prirera.data.resource.service.file.impl;

import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManageFileInfoTableImpl extends FileInfoTableManager {

    @Override
    public String getDefaultCode(){
        return "Manage";
    }
}
