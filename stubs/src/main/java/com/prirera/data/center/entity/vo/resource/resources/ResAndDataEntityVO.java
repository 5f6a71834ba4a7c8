package com.prirera.data.center.entity.vo.resource.resources;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resources.ResAndDataEntityVO: only the members this service calls.
 */
@Data
public class ResAndDataEntityVO {
    private Long businessId;
    private Date createTime;
    private Integer dataCategory;
    private String dataSchemaName;
    private Long dataSourceId;
    private String description;
    private Long directoryId;
    private String entityAiAnalysis;
    private String entityCode;
    private Long entityId;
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
    private Date updateTime;
    private Long userId;
}
