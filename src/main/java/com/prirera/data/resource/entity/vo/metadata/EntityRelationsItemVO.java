/*
 * Describes one relation between entities, giving the entity and info item ids and names for both
 * the foreign-key and primary-key sides.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

@Data
public class EntityRelationsItemVO {

    private Long fkEntityId;

    private String fkEntityName;

    private Long fkInfoItemId;

    private String fkInfoItemName;

    private Long pkEntityId;

    private String pkEntityName;

    private Long pkInfoItemId;

    private String pkInfoItemName;

    private Long relationId;

    private String relationName;
}
