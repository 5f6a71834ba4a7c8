package com.prirera.dcbase.util;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.StringUtil: only the members this service calls.
 */
public class StringUtil {
}
