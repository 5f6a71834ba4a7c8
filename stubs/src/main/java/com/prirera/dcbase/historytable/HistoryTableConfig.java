package com.prirera.dcbase.historytable;

/**
 * Replacement of the maker's library class com.prirera.dcbase.historytable.HistoryTableConfig: only the members this service calls.
 */
public class HistoryTableConfig {
}
