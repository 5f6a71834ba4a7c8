package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityAndDirVO: only the members this service calls.
 */
@Data
public class GetMetadataEntityAndDirVO {
    private Long directoryId;
    private String directoryName;
    private Integer directoryType;
    private Long entityId;
    private String entityName;
    private Long parentDirectoryId;
}
