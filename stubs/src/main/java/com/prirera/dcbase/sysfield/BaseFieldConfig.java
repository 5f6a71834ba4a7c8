package com.prirera.dcbase.sysfield;

import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import org.springframework.stereotype.Component;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Replacement of the maker's library class com.prirera.dcbase.sysfield.BaseFieldConfig: only the members this service calls.
 * The lzdc_sys_* system columns: those of every business (data) table with their standard type name and Chinese name,
 * and those of every file table. SysFieldHelper gives them out.
 */
@Component
public class BaseFieldConfig {

    static final Map<BaseSysFieldEnum, SysField> BASE_SYS_FIELDS;

    static final Map<FileSysFieldEnum, String> FILE_SYS_FIELDS;

    static {
        Map<BaseSysFieldEnum, SysField> base = new EnumMap<>(BaseSysFieldEnum.class);
        base.put(BaseSysFieldEnum.DBID, new SysField("lzdc_sys_dbid", "Long", "数据主键"));
        base.put(BaseSysFieldEnum.SYNC_STATUS, new SysField("lzdc_sys_sync_status", "Int", "数据同步状态"));
        base.put(BaseSysFieldEnum.START_TIME, new SysField("lzdc_sys_start_time", "DateTime", "创建时间"));
        base.put(BaseSysFieldEnum.LAST_MODIFY_TIME, new SysField("lzdc_sys_last_modify_time", "DateTime", "修改时间"));
        base.put(BaseSysFieldEnum.USER_NAME, new SysField("lzdc_sys_user_name", "String", "用户名"));
        base.put(BaseSysFieldEnum.INTERFACE_ID, new SysField("lzdc_sys_interface_id", "String", "接口id"));
        base.put(BaseSysFieldEnum.IS_DELETE, new SysField("lzdc_sys_is_delete", "Int", "删除标识"));
        base.put(BaseSysFieldEnum.INTERFACE_USER_ID, new SysField("lzdc_sys_interface_user_id", "String", "接口用户id"));
        BASE_SYS_FIELDS = Collections.unmodifiableMap(base);

        Map<FileSysFieldEnum, String> file = new EnumMap<>(FileSysFieldEnum.class);
        file.put(FileSysFieldEnum.ID, "lzdc_sys_file_id");
        file.put(FileSysFieldEnum.GROUP_ID, "lzdc_sys_file_group_id");
        file.put(FileSysFieldEnum.PATH, "lzdc_sys_file_path");
        file.put(FileSysFieldEnum.RELATIVE_PATH, "lzdc_sys_file_relative_path");
        file.put(FileSysFieldEnum.NAME, "lzdc_sys_file_name");
        file.put(FileSysFieldEnum.EXT, "lzdc_sys_file_ext");
        file.put(FileSysFieldEnum.FULL_NAME, "lzdc_sys_file_full_name");
        file.put(FileSysFieldEnum.STORAGE_NAME, "lzdc_sys_file_storage_name");
        file.put(FileSysFieldEnum.SIZE, "lzdc_sys_file_size");
        file.put(FileSysFieldEnum.SUMMARY, "lzdc_sys_file_summary");
        file.put(FileSysFieldEnum.START_TIME, "lzdc_sys_start_time");
        file.put(FileSysFieldEnum.LAST_MODIFY_TIME, "lzdc_sys_last_modify_time");
        file.put(FileSysFieldEnum.CREATE_YEAR, "lzdc_sys_file_create_year");
        file.put(FileSysFieldEnum.CREATER_ID, "lzdc_sys_file_creater_id");
        file.put(FileSysFieldEnum.CREATER_NAME, "lzdc_sys_file_creater_name");
        file.put(FileSysFieldEnum.VISITED_COUNT, "lzdc_sys_file_visited_count");
        file.put(FileSysFieldEnum.CURRENT_DIR_PATH, "lzdc_sys_file_current_dir_path");
        file.put(FileSysFieldEnum.HISTORY_DIR_PATH, "lzdc_sys_file_history_dir_path");
        file.put(FileSysFieldEnum.ACCESS_DATE, "lzdc_sys_file_access_date");
        file.put(FileSysFieldEnum.ACCESS_TYPE, "lzdc_sys_file_access_type");
        file.put(FileSysFieldEnum.IS_DELETE, "lzdc_sys_is_delete");
        file.put(FileSysFieldEnum.HASHCODE, "lzdc_sys_file_hashcode");
        file.put(FileSysFieldEnum.SYNC_STATUS, "lzdc_sys_sync_status");
        file.put(FileSysFieldEnum.SERVER_MODE, "lzdc_sys_file_server_mode");
        file.put(FileSysFieldEnum.DBID, "lzdc_sys_dbid");
        FILE_SYS_FIELDS = Collections.unmodifiableMap(file);
    }

    static class SysField {

        final String name;

        final String typeName;

        final String cnName;

        SysField(String name, String typeName, String cnName) {
            this.name = name;
            this.typeName = typeName;
            this.cnName = cnName;
        }
    }
}
