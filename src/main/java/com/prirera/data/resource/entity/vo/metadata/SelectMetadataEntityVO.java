package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.Date;

@Data
public class SelectMetadataEntityVO {

    private Long businessId;

    private String dataBaseName;

    private String dataSchemaName;

    private Long dataSourceId;

    private String dataSourceName;

    private String datasetName;

    private String dbName;

    private String dbType;

    private Long entityId;

    private String entityTableName;

    private Integer isPublic;

    private Integer isReedit;

    private String layerAliasName;

    private String layerCode;

    private String layerName;

    private String layerType;

    private String spatialCoordName;

    private boolean tableIsSync;

    private Integer dataCategory;

    private String description;

    private Long directoryId;

    private String entityAiAnalysis;

    private String entityCode;

    private String entityName;

    private String entityResTag;

    private String expand1;

    private String expand7;

    private String expand8;

    private Integer isExistNewVersion;

    private Integer isMasterEntity;

    private Long organizationId;

    private Long parentEntityId;

    private Long refBizEntityId;

    private Long refEntityId;

    private String refEntityVersion;

    private Long userId;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;
}
