/*
 * Spring service that ties InfoItemSyncManager to the "Manage" platform code.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class ManageInfoItemSyncImpl extends InfoItemSyncManager {

    @Override
    public String getDefaultCode() {
        return "Manage";
    }
}
