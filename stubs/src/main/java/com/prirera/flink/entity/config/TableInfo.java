package com.prirera.flink.entity.config;

import java.io.Serializable;
import java.util.List;

import com.prirera.flink.entity.cdc.ColumnStruct;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.config.TableInfo: only the members this service calls.
 */
@Data
@AllArgsConstructor
public class TableInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;

    private String database;

    private String schema;

    /** source columns with their types; null for a target table */
    private List<ColumnStruct> columns;
}
