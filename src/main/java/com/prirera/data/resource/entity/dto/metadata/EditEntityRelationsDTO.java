/*
 * Request for editing relations between a pk entity and an fk entity, carrying the relation name,
 * directory and context ids, and a list of item pairs. Each RelationsItemInfo in the list pairs
 * one fk info item id with one pk info item id, so the list can hold several column pairs for one
 * relation.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

@Data
public class EditEntityRelationsDTO {

    private Integer dataResourceCategory;

    private Long directoryId;

    private Long fkEntityId;

    private Long organizationId;

    private Long pkEntityId;

    private String platCode;

    private String relationName;

    private List<RelationsItemInfo> relationsItemInfoList;

    private String tokenId;

    private Long userId;

    /**
     * Static nested, so instances need no outer object; Lombok gives it its own accessors, equals
     * and hashCode over both ids.
     */
    @Data
    public static class RelationsItemInfo {

        private Long fkInfoItemId;

        private Long pkInfoItemId;
    }
}
