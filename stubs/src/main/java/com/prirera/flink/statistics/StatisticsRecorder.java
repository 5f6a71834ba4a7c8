package com.prirera.flink.statistics;

/**
 * Replacement of the maker's library class com.prirera.flink.statistics.StatisticsRecorder: only the members this service calls.
 */
public class StatisticsRecorder {
}
