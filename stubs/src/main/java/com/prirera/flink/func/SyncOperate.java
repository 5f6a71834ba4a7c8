package com.prirera.flink.func;

import java.io.Serializable;
import java.util.LinkedHashMap;

import lombok.Data;

/**
 * Part of the replacement of the maker's Flink library (com.prirera.flink.func): the write one source change asks of
 * the target table, passed from MapToSyncOperate through ToBatchOperateFunc to DataCenterSink.
 * op is INSERT, UPDATE or DELETE; values are the target columns to write, keys the target key columns with their
 * values (the WHERE of an update or delete). A DELETE with values is a soft delete: those values are set instead.
 */
@Data
public class SyncOperate implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String INSERT = "INSERT";

    public static final String UPDATE = "UPDATE";

    public static final String DELETE = "DELETE";

    private String op;

    /** read by the initial snapshot of the source table */
    private boolean snapshot;

    /** the last record of the snapshot, as the source marks it */
    private boolean lastSnapshot;

    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    private LinkedHashMap<String, Object> keys = new LinkedHashMap<>();
}
