package com.prirera.data.center.entity.vo.resource.file;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO: only the members this service calls.
 */
@Data
public class FileInfoTableVO {
    private Long dataSourceId;
    private Long directoryId;
    private Long fileTableId;
    private String fileTableName;
}
