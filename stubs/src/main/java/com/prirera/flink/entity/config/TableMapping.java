package com.prirera.flink.entity.config;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.config.TableMapping: only the members this service calls.
 */
@Data
public class TableMapping {
}
