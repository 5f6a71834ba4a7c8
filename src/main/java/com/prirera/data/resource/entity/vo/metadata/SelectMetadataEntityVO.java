/*
 * One result row of a metadata entity query: the entity's own record (ids, code, name, table and
 * schema, directory, data source, reference and version fields, flags, owner and timestamps)
 * joined with details of its data source, database, dataset and layer.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.Date;

@Data
public class SelectMetadataEntityVO {

    private Long entityId;

    private Long businessId;

    private Integer dataCategory;

    private String dataSchemaName;

    private Long dataSourceId;

    private String description;

    private Long directoryId;

    private String entityAiAnalysis;

    private String entityCode;

    private String entityName;

    private String entityResTag;

    private String entityTableName;

    private String expand1;

    private String expand7;

    private String expand8;

    private Integer isExistNewVersion;

    private Integer isMasterEntity;

    private Integer isReedit;

    private Long organizationId;

    private Long parentEntityId;

    private Long refBizEntityId;

    private Long refEntityId;

    private String refEntityVersion;

    private Long userId;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;

    private String dataBaseName;

    private String dataSourceName;

    private String datasetName;

    private String dbName;

    private String dbType;

    private Integer isPublic;

    private String layerAliasName;

    private String layerCode;

    private String layerName;

    private String layerType;

    private String spatialCoordName;

    /**
     * A primitive boolean, so it defaults to false and can never be null, unlike the boxed flags
     * above; Lombok names its getter isTableIsSync.
     */
    private boolean tableIsSync;
}
