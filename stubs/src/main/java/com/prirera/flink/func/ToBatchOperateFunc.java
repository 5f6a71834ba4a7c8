package com.prirera.flink.func;

/**
 * Replacement of the maker's library class com.prirera.flink.func.ToBatchOperateFunc: only the members this service calls.
 */
public class ToBatchOperateFunc {
}
