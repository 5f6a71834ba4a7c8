package com.prirera.data.center.entity.vo.resource.file;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO: only the members this service calls.
 */
@Data
public class FileInfoTableVO {
    private Date createTime;
    private Integer dataCategory;
    private Long dataSourceId;
    private String description;
    private Long directoryId;
    private String fileRootPath;
    private String fileTableCnName;
    private String fileTableCode;
    private Long fileTableId;
    private String fileTableName;
    private Integer fileTableOrder;
    private Long organizationId;
    private Date updateTime;
}
