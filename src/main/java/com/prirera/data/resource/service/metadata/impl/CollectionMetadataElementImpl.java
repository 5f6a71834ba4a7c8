/*
 * Supplies the platform code "Collection" to the inherited MetadataElementManager behaviour and
 * adds nothing else.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionMetadataElementImpl extends MetadataElementManager {

    @Override
    public String getDefaultCode() {
        return "Collection";
    }

}
