package com.prirera.flink.util;

/**
 * Replacement of the maker's library class com.prirera.flink.util.DataSourceHolder: only the members this service calls.
 */
public class DataSourceHolder {
}
