package com.prirera.flink.entity.config;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.config.SyncSetting: only the members this service calls.
 * Names of the system columns the job fills in the target table; a null name means the column is not written.
 */
@Data
public class SyncSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    /** soft-delete flag column: set, a source delete marks the row instead of deleting it */
    private String isDelete;

    /** last operation column: 1 insert, 2 update, 3 delete */
    private String syncStatus;

    /** time the row was first written */
    private String startTime;

    /** time of the last write */
    private String lastModifyTime;

    private boolean includeSchemaChanges;
}
