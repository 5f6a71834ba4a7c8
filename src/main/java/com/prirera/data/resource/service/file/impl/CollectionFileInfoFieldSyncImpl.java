/*
 * A Spring service on FileInfoFieldSyncManager whose only override makes getDefaultCode return
 * "Collection".
 */
package com.prirera.data.resource.service.file.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionFileInfoFieldSyncImpl extends FileInfoFieldSyncManager {

    @Override
    public String getDefaultCode(){
        return "Collection";
    }
}
