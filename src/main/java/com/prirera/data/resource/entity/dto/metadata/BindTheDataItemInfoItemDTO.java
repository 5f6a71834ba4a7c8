package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

/**
 * Links a data item id to an info item id within a business id, with an isResources flag and a
 * token.
 */
@Data
public class BindTheDataItemInfoItemDTO {

    private Long businessId;

    private Long dataItemId;

    private Long infoItemId;

    private Integer isResources;

    private String tokenId;
}
