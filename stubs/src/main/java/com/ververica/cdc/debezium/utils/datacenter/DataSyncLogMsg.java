package com.ververica.cdc.debezium.utils.datacenter;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.ververica.cdc.debezium.utils.datacenter.DataSyncLogMsg (the maker's
 * fork of flink-cdc): only the members this service calls.
 * A log or stage message of a sync job. mark is StatisticsRecorder.getKey(taskId, mappingId) or null; level is
 * INFO, ERROR or FATAL for log entries, SNAPSHOT, RERUN_COMPLETE or another level (increment) for stage changes;
 * time is "yyyy-MM-dd HH:mm:ss". The no-argument constructor is for reading it back from JSON.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataSyncLogMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mark;

    private String msg;

    private String level;

    private String time;
}
