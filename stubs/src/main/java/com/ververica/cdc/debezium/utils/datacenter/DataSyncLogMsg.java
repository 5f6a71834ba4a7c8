package com.ververica.cdc.debezium.utils.datacenter;

/**
 * Replacement of the maker's library class com.ververica.cdc.debezium.utils.datacenter.DataSyncLogMsg: only the members this service calls.
 */
public class DataSyncLogMsg {
}
