package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO: only the members this service calls.
 */
@Data
public class MetadataEntityVO {
    private String dataBaseName;
    private String dataSchemaName;
    private String datasetName;
    private Long dataSourceId;
    private Long directoryId;
    private Long entityId;
    private String entityName;
    private String entityTableName;
    private String layerAliasName;
    private String layerType;
    private String spatialCoord;
    private Boolean tableIsSync;
}
