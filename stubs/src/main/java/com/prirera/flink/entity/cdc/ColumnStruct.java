package com.prirera.flink.entity.cdc;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.cdc.ColumnStruct: only the members this service calls.
 */
@Data
public class ColumnStruct {
}
