/*
 * Lombok @Data relation between two entities, pairing pk and fk entity ids with pk and fk info
 * item ids. It has the same fields as MetadataEntityRelationsPO.
 */
package com.prirera.data.resource.entity.po.resources;

import java.util.Date;
import lombok.Data;

@Data
public class ResEntityRelationsPO {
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
