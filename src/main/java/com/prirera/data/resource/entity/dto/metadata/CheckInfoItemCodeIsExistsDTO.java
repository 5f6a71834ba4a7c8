/*
 * Entity id, info item code, info item id and isResources flag, grouped as one value.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class CheckInfoItemCodeIsExistsDTO {

    private Long entityId;

    private String infoItemCode;

    private Long infoItemId;

    private Integer isResources;
}
