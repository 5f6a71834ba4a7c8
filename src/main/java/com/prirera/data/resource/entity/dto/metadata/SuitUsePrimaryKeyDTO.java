package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

/**
 * Holds an entity id, an info item id and an isResource flag.
 */
@Data
public class SuitUsePrimaryKeyDTO {

    private Long entityId;

    private Long infoItemId;

    private Integer isResource;
}
