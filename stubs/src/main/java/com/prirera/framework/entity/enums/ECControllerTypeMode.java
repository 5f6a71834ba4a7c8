package com.prirera.framework.entity.enums;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.enums.ECControllerTypeMode: only the members this service calls.
 */
public enum ECControllerTypeMode {
}
