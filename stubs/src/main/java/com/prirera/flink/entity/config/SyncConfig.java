package com.prirera.flink.entity.config;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.config.SyncConfig: only the members this service calls.
 * The configuration of one sync job (one table mapping); it travels into the Flink job.
 */
@Data
public class SyncConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** task id */
    private String id;

    private SyncSetting setting;

    private ConnectInfo sourceConnection;

    private ConnectInfo targetConnection;

    private TableMapping mapping;
}
