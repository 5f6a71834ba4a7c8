package com.prirera.data.center.entity.enums;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.enums.BaseSysFieldEnum: only the members this service calls.
 */
public enum BaseSysFieldEnum {
    DBID,
    SYNC_STATUS,
    START_TIME,
    LAST_MODIFY_TIME,
    USER_NAME,
    INTERFACE_ID,
    INTERFACE_USER_ID,
    IS_DELETE
}
