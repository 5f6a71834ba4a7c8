/*
 * Sync manager bean for the Apply code; everything else comes from InfoItemSyncManager.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class ApplyInfoItemSyncImpl extends InfoItemSyncManager {
    @Override
    public String getDefaultCode() {
        return "Apply";
    }


}
