package com.prirera.flink.entity.config;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.config.TableMapping: only the members this service calls.
 */
@Data
public class TableMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /** mapping (task table) id */
    private String id;

    private TableInfo source;

    private TableInfo target;

    private List<FieldMapping> fieldMappings;
}
