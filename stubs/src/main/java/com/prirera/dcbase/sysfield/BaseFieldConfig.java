package com.prirera.dcbase.sysfield;

/**
 * Replacement of the maker's library class com.prirera.dcbase.sysfield.BaseFieldConfig: only the members this service calls.
 */
public class BaseFieldConfig {
}
