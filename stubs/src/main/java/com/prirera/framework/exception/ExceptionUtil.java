package com.prirera.framework.exception;

/**
 * Replacement of the maker's library class com.prirera.framework.exception.ExceptionUtil: only the members this service calls.
 */
public class ExceptionUtil {
}
