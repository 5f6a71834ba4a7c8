package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.DeleteEntityRelationMsg: only the members this service calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteEntityRelationMsg {
    private Long pkEntityId;
    private Long fkEntityId;
    private String tokenId;
    private Integer dataResourceCategory;
}
