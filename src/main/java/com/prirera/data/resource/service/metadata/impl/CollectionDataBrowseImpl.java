/*
 * Collection variant of DataBrowseManager: getDefaultCode returns "Collection", and selectInfo
 * returns a fixed message followed by that code and the given directory id.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionDataBrowseImpl extends DataBrowseManager {
    @Override
    public String getDefaultCode() {
        return "Collection";
    }

    @Override
    public Object selectInfo(int directoryId) {
        return "采集库的Service经过了一系列独有的业务逻辑得出: " + this.getDefaultCode() + "  " + directoryId;
    }
}
