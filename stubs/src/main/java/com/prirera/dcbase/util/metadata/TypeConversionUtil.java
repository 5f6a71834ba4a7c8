package com.prirera.dcbase.util.metadata;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.metadata.TypeConversionUtil: only the members this service calls.
 */
public class TypeConversionUtil {
}
