/*
 * Spring bean for the Collection variant of ImportStandardEntityManager, whose getDefaultCode
 * returns "Collection".
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionImportStandardEntityImpl extends ImportStandardEntityManager {
    @Override
    public String getDefaultCode() {
        return "Collection";
    }
}
