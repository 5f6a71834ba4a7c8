package com.prirera.core.service.listdelete;

/**
 * Replacement of the maker's library class com.prirera.core.service.listdelete.ListDeleteUtil: only the members this service calls.
 */
public class ListDeleteUtil {
}
