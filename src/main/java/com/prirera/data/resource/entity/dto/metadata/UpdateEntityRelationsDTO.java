/*
 * Holds one relation id with new pk and fk info item ids, a name, category code and token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class UpdateEntityRelationsDTO {

    private Integer dataResourceCategory;

    private Long fkInfoItemId;

    private Long pkInfoItemId;

    private Long relationId;

    private String relationName;

    private String tokenId;
}
