package com.prirera.flink.entity.cdc;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.cdc.StructChangeMsg: only the members this service calls.
 * A source column change of one mapping: op is ADD, CHANGE or DELETE.
 */
@Data
public class StructChangeMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long mappingId;

    private String op;

    private String sourceFieldName;

    private String sourceFieldFullType;
}
