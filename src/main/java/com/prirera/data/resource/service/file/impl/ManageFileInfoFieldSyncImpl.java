/*
 * A Spring service on FileInfoFieldSyncManager whose only override makes getDefaultCode return
 * "Manage".
 */
package com.prirera.data.resource.service.file.impl;

import org.springframework.stereotype.Service;

@Service
public class ManageFileInfoFieldSyncImpl extends FileInfoFieldSyncManager {

    @Override
    public String getDefaultCode(){
        return "Manage";
    }
}
