/*
 * A Spring service on ImportFileInfoFieldManager whose only override makes getDefaultCode return
 * "Collection".
 */
package com.prirera.data.resource.service.file.impl;

import org.springframework.stereotype.Service;

@Service
public class CollectionImportFileInfoFieldImpl extends ImportFileInfoFieldManager {

    @Override
    public String getDefaultCode(){
        return "Collection";
    }
}
