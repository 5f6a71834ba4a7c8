package com.prirera.flink.entity.cdc;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.cdc.ColumnStruct: only the members this service calls.
 */
@Data
public class ColumnStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String typeName;

    private Integer length;

    private Integer scale;
}
