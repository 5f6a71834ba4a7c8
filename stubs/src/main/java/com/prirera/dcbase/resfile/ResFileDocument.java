package com.prirera.dcbase.resfile;

import java.util.Date;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Replacement of the maker's library class com.prirera.dcbase.resfile.ResFileDocument: only the members this service calls.
 * A resource file as stored in Mongo (collection dc_res_file, see ResFileHelper). The file's system fields are stored
 * under their file-table column names (lzdc_sys_...), the others in snake case, so that a stored document reads like a
 * row of the file table.
 */
@Data
public class ResFileDocument {

    @Id
    private Long id;

    @Field("directory_id")
    private Long directoryId;

    @Field("entity_id")
    private Long entityId;

    @Field("file_table_id")
    private Long fileTableId;

    @Field("resource_path")
    private String resourcePath;

    @Field("plat_code")
    private String platCode;

    @Field("special_database_id")
    private Long specialDatabaseId;

    @Field("structured_state")
    private Integer structuredState;

    @Field("collect_mode")
    private Integer collectMode;

    @Field("lzdc_sys_dbid")
    private String sysDbid;

    @Field("lzdc_sys_file_id")
    private String sysFileId;

    @Field("lzdc_sys_file_name")
    private String sysFileName;

    @Field("lzdc_sys_file_full_name")
    private String sysFileFullName;

    @Field("lzdc_sys_file_ext")
    private String sysFileExt;

    @Field("lzdc_sys_file_path")
    private String sysFilePath;

    @Field("lzdc_sys_file_relative_path")
    private String sysFileRelativePath;

    @Field("lzdc_sys_file_storage_name")
    private String sysFileStorageName;

    @Field("lzdc_sys_file_size")
    private Long sysFileSize;

    @Field("lzdc_sys_file_create_year")
    private String sysFileCreateYear;

    @Field("lzdc_sys_file_creater_id")
    private String sysFileCreaterId;

    @Field("lzdc_sys_file_creater_name")
    private String sysFileCreaterName;

    @Field("lzdc_sys_file_visited_count")
    private Integer sysFileVisitedCount;

    @Field("lzdc_sys_start_time")
    private Date sysStartTime;

    @Field("create_time")
    private Date createTime;

    @Field("update_time")
    private Date updateTime;
}
