package com.prirera.framework.entity.enums;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.enums.ECControllerTypeMode: only the members this service calls.
 * <p>
 * The input control of an Excel column.
 */
public enum ECControllerTypeMode {
    Text,
    DropDownList
}
