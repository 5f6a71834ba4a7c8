/*
 * Log service that runs all of LogManager's operations against the log DAO chosen by the code
 * "Collection".
 */
package com.prirera.data.resource.service.log.impl;

import org.springframework.stereotype.Service;

/**
 * 采集日志
 */
@Service
public class CollectionLogImpl extends LogManager {
    @Override
    public String getDefaultCode() {
        return "Collection";
    }
}
