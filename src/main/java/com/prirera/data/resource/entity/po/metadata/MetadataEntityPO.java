/*
 * Lombok @Data bean for a metadata entity, naming a table in entityTableName and a schema in
 * dataSchemaName on dataSourceId, placed under directoryId. parentEntityId and isMasterEntity
 * relate it to other entities. refEntityId, refBizEntityId and refEntityVersion point at another
 * entity and its version.
 */
package com.prirera.data.resource.entity.po.metadata;

import java.util.Date;
import lombok.Data;

@Data
public class MetadataEntityPO {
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
    /**
     * expand1, expand7 and expand8 are untyped String slots; this class gives them no fixed
     * content.
     */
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
}
