/*
 * A refreshable Spring bean that gives the inherited field-manager logic "Collection" as its
 * default code.
 */
package com.prirera.data.resource.service.resources.impl;

import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class CollectionResFileInfoFieldImpl extends ResFileInfoFieldManager {

    @Override
    public String getDefaultCode() {
        return "Collection";
    }
}
