package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO: only the members this service calls.
 */
@Data
public class MetadataEntityRelationsVO {
    private Long fkEntityId;
}
