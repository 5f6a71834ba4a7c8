package com.prirera.flink.entity.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.statistics.SyncRecord: only the members this service calls.
 * Counts of one mapping since the last report.
 */
@Data
public class SyncRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private int read;

    private int insert;

    private int update;

    private int delete;

    private List<DirtyInfo> dirty = new ArrayList<>();
}
