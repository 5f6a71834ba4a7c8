/*
 * Holds a parent entity and parent info item id with a table name, an isRes flag and context
 * values.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class SaveChildEntityDTO {

    private Integer isRes;

    private Long organizationId;

    private Long parentEntityId;

    private Long parentInfoItemId;

    private String platCode;

    private String tableName;

    private String tokenId;

    private Long userId;
}
