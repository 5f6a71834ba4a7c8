package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO: only the members this service calls.
 */
@Data
public class MetadataEntityRelationsVO {
    private Date createTime;
    private Long fkEntityId;
    private Long fkInfoItemId;
    private Long organizationId;
    private Long pkEntityId;
    private Long pkInfoItemId;
    private Long relationId;
    private String relationName;
    private Integer relationType;
    private Date updateTime;
    private Long userId;
}
