package com.prirera.data.center.entity.enums;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.enums.StatusCodeEnum: only the members this service calls.
 */
public enum StatusCodeEnum {
}
