/*
 * Stored form of an entity relation: the foreign-key and primary-key entity and item ids, name and
 * type, owner, organization, timestamps and deletion flag; MetadataEntityRelationsView copies its
 * values from this.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.Date;

@Data
public class MetaEntityRelationsVO {

    private Long relationId;

    private Long fkEntityId;

    private Long fkInfoItemId;

    private Long organizationId;

    private Long pkEntityId;

    private Long pkInfoItemId;

    private String relationName;

    private Integer relationType;

    private Long userId;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;
}
