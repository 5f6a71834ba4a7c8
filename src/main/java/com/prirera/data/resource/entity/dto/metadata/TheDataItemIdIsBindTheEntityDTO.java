/*
 * Holds a data item id and an entity id with an isRes flag, plat code and token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class TheDataItemIdIsBindTheEntityDTO {

    private Long dataItemId;

    private Long entityId;

    private Integer isRes;

    private String platCode;

    private String tokenId;
}
