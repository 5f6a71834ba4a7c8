package com.prirera.flink.func;

/**
 * Replacement of the maker's library class com.prirera.flink.func.MapToSyncOperate: only the members this service calls.
 */
public class MapToSyncOperate {
}
