package com.prirera.data.center.entity.enums;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.enums.FileSysFieldEnum: only the members this service calls.
 */
public enum FileSysFieldEnum {
    ID,
    GROUP_ID,
    PATH,
    RELATIVE_PATH,
    NAME,
    EXT,
    FULL_NAME,
    STORAGE_NAME,
    SIZE,
    SUMMARY,
    START_TIME,
    LAST_MODIFY_TIME,
    CREATE_YEAR,
    CREATER_ID,
    CREATER_NAME,
    VISITED_COUNT,
    CURRENT_DIR_PATH,
    HISTORY_DIR_PATH,
    ACCESS_DATE,
    ACCESS_TYPE,
    IS_DELETE,
    HASHCODE,
    SYNC_STATUS,
    SERVER_MODE,
    DBID
}
