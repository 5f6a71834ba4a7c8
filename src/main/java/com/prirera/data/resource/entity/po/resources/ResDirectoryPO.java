/*
 * Lombok @Data directory node with the same fields as MetadataDirectoryPO and the specialdatabase
 * ResDirectoryPO. Both ResDirectoryPO classes share a simple name, so the import decides which one
 * a file gets.
 */
package com.prirera.data.resource.entity.po.resources;

import java.util.Date;
import lombok.Data;

@Data
public class ResDirectoryPO {
    private Long directoryId;
    private Integer dataCategory;
    private Long dataSourceId;
    private String description;
    private Integer directoryCategory;
    private String directoryCode;
    private Integer directoryLevel;
    private String directoryName;
    private Integer directoryOrder;
    private Integer directoryType;
    private Long fileTableId;
    private Long organizationId;
    private Long parentDirectoryId;
    private Long specialDatabaseId;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
