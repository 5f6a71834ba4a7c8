package com.prirera.framework.utils;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.HttpClientUtil: only the members this service calls.
 */
public class HttpClientUtil {
}
