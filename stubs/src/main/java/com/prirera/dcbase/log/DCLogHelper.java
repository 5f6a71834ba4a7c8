package com.prirera.dcbase.log;

/**
 * Replacement of the maker's library class com.prirera.dcbase.log.DCLogHelper: only the members this service calls.
 */
public class DCLogHelper {
}
