/*
 * A view of an entity relation holding the entity and info item ids for both sides plus the
 * relation's id and name, without the owner, type or timestamps.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MetadataEntityRelationsView {

    private Long fkEntityId;

    private Long pkEntityId;

    private Long relationId;

    private String relationName;

    private Long pkInfoItemId;

    private Long fkInfoItemId;

    /**
     * Copies six values from the relation record, leaving out type, user, organization, times and
     * deletion flag; a null argument throws NullPointerException.
     */
    public MetadataEntityRelationsView(MetaEntityRelationsVO relation) {
        this.relationId = relation.getRelationId();
        this.relationName = relation.getRelationName();
        this.pkEntityId = relation.getPkEntityId();
        this.pkInfoItemId = relation.getPkInfoItemId();
        this.fkEntityId = relation.getFkEntityId();
        this.fkInfoItemId = relation.getFkInfoItemId();
    }
}
