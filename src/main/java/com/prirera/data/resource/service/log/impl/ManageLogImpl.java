/*
 * Log service that runs all of LogManager's operations against the log DAO chosen by the code
 * "Manage".
 */
package com.prirera.data.resource.service.log.impl;

import org.springframework.stereotype.Service;

/**
 * 管理日志
 */
@Service
public class ManageLogImpl extends LogManager {
    @Override
    public String getDefaultCode() {
        return "Manage";
    }
}
