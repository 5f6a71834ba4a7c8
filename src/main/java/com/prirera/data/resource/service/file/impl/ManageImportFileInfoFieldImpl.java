/*
 * A Spring service on ImportFileInfoFieldManager whose only override makes getDefaultCode return
 * "Manage".
 */
package com.prirera.data.resource.service.file.impl;

import org.springframework.stereotype.Service;

@Service
public class ManageImportFileInfoFieldImpl extends ImportFileInfoFieldManager {

    @Override
    public String getDefaultCode(){
        return "Manage";
    }
}
