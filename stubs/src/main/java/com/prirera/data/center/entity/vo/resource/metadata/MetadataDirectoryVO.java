package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO: only the members this service calls.
 */
@Data
public class MetadataDirectoryVO {
    private Date createTime;
    private Integer dataCategory;
    private Long dataSourceId;
    private String description;
    private Integer directoryCategory;
    private String directoryCode;
    private Long directoryId;
    private Integer directoryLevel;
    private String directoryName;
    private Integer directoryOrder;
    private Integer directoryType;
    private Long fileTableId;
    private Long organizationId;
    private Long parentDirectoryId;
    private Long specialDatabaseId;
    private String specialDatabaseName;
    private Date updateTime;
    private Long userId;
}
