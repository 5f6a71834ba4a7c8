/*
 * Spring bean for the Collection variant of ComplexInfoItemManager, whose getDefaultCode returns
 * "Collection".
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionComplexInfoItemImpl extends ComplexInfoItemManager {
    @Override
    public String getDefaultCode() {
        return "Collection";
    }
}
