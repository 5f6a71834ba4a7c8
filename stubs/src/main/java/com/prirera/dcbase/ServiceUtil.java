package com.prirera.dcbase;

/**
 * Replacement of the maker's library class com.prirera.dcbase.ServiceUtil: only the members this service calls.
 */
public class ServiceUtil {
}
