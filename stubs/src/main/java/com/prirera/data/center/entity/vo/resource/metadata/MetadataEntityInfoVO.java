package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoVO: only the members this service calls.
 */
@Data
public class MetadataEntityInfoVO {
    private String dataSourceName;
    private String dbName;
    private String dbType;
    private Long entityId;
}
