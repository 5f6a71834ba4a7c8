package com.prirera.framework.log;

/**
 * Replacement of the maker's library class com.prirera.framework.log.LogHelper: only the members this service calls.
 */
public class LogHelper {
}
