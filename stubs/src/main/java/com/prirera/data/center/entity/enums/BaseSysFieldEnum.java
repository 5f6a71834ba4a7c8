package com.prirera.data.center.entity.enums;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.enums.BaseSysFieldEnum: only the members this service calls.
 */
public enum BaseSysFieldEnum {
}
