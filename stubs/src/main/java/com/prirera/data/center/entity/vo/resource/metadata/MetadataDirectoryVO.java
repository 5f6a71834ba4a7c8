package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO: only the members this service calls.
 */
@Data
public class MetadataDirectoryVO {
    private Long directoryId;
    private String directoryName;
    private Integer directoryOrder;
    private Integer directoryType;
    private Long parentDirectoryId;
    private Long specialDatabaseId;
    private String specialDatabaseName;
}
