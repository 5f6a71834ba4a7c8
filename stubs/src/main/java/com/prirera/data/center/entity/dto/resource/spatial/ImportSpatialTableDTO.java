package com.prirera.data.center.entity.dto.resource.spatial;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.spatial.ImportSpatialTableDTO: only the members this service calls.
 */
@Data
public class ImportSpatialTableDTO {
    private Long directoryId;
    private Long datasourceId;
    private String datasetName;
    private String layerName;
    private String layerAliasName;
    private String layerType;
    private String spatialCoord;
}
