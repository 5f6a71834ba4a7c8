package com.prirera.flink.entity.statistics;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.statistics.SyncRecord: only the members this service calls.
 */
@Data
public class SyncRecord {
}
