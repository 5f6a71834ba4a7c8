/*
 * Supplies the platform code "Collection" to the inherited SpatialTableManager behaviour for
 * spatio-temporal tables.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

/**
 * 时空表
 */
@Service
public class CollectionSpatialTableImpl extends SpatialTableManager {

    @Override
    public String getDefaultCode() {
        return "Collection";
    }

}
