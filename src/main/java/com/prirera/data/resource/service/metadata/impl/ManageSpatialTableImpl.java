/*
 * Spring service that ties SpatialTableManager to the "Manage" platform code.
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class ManageSpatialTableImpl extends SpatialTableManager {

    @Override
    public String getDefaultCode() {
        return "Manage";
    }
}
