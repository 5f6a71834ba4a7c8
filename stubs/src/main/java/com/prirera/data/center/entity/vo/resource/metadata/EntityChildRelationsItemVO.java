package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.EntityChildRelationsItemVO: only the members this service calls.
 */
@Data
public class EntityChildRelationsItemVO {
    private List<EntityChildRelationsItemVO> childRelations;
    private String fkDataItemName;
    private Long fkDirectoryId;
    private Long fkEntityId;
    private String fkEntityName;
    private Long fkInfoItemId;
    private String fkInfoItemName;
    private String pkDataItemName;
    private Long pkDirectoryId;
    private Long pkEntityId;
    private String pkEntityName;
    private Long pkInfoItemId;
    private String pkInfoItemName;
    private Long relationId;
    private String relationName;
}
