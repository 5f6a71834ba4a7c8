/*
 * One relation row linking a pk entity and info item to an fk entity and info item, with a name
 * and type code. It also carries organization and user ids, create and update times, and an
 * Integer isDelete value.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.Date;

@Data
public class MetaEntityRelationsDTO {

    private Date createTime;

    private Long fkEntityId;

    private Long fkInfoItemId;

    /**
     * Integer rather than boolean, so it may also be null.
     */
    private Integer isDelete;

    private Long organizationId;

    private Long pkEntityId;

    private Long pkInfoItemId;

    private Long relationId;

    private String relationName;

    private Integer relationType;

    private Date updateTime;

    private Long userId;
}
