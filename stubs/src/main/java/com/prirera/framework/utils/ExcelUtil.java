package com.prirera.framework.utils;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.ExcelUtil: only the members this service calls.
 */
public class ExcelUtil {
}
