/*
 * Save request for a metadata entity: ids, table, schema and dataset names, category codes, layer
 * and coordinate strings, a sync flag and context values.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class SaveMetadataEntityDTO {

    private Integer dataCategory;

    private Integer dataResourceCategory;

    private String dataSchemaName;

    private Long dataSourceId;

    private String datasetName;

    private Long directoryId;

    private String entityCode;

    private Long entityId;

    private String entityTableName;

    /**
     * Three expand strings, the same names ResAndDataEntityDTO declares.
     */
    private String expand1;

    private String expand7;

    private String expand8;

    private String layerAliasName;

    private String layerType;

    private Long organizationId;

    private String platCode;

    private String spatialCoordName;

    /**
     * Boxed Boolean, so Lombok names the getter getTableIsSync and the value may be null.
     */
    private Boolean tableIsSync;

    private String tokenId;

    private Long userId;
}
