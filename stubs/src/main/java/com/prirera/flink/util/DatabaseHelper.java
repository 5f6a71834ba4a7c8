package com.prirera.flink.util;

/**
 * Replacement of the maker's library class com.prirera.flink.util.DatabaseHelper: only the members this service calls.
 */
public class DatabaseHelper {
}
