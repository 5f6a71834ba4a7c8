/*
 * Spring bean for the Collection variant of EntityRelationManager, whose getDefaultCode returns
 * "Collection".
 */
package com.prirera.data.resource.service.metadata.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionEntityRelationImpl extends EntityRelationManager {
    @Override
    public String getDefaultCode() {
        return "Collection";
    }
}
