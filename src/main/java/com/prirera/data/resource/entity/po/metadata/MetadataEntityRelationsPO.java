package com.prirera.data.resource.entity.po.metadata;

import lombok.Data;

@Data
public class MetadataEntityRelationsPO {
    private Long relationId;
    private Long fkEntityId;
    private Long pkEntityId;
    private Long pkInfoItemId;
}
