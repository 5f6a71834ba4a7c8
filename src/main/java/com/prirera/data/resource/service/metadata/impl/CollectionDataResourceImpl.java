/*
 * Spring bean for the Collection variant of DataResourceManager, whose getDefaultCode returns
 * "Collection".
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionDataResourceImpl extends DataResourceManager {
    @Override
    public String getDefaultCode() {
        return "Collection";
    }
}
