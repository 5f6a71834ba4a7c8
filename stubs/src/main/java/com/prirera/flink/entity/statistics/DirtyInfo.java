package com.prirera.flink.entity.statistics;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.statistics.DirtyInfo: only the members this service calls.
 * A change the job could not write: the error, the statement and its parameters (JSON array).
 */
@Data
public class DirtyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reason;

    private String sql;

    private String param;
}
