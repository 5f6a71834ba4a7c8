/*
 * Holds an info item id with its new and old item status values.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class HandleInfoItemStatusDTO {

    private Long infoItemId;

    private Integer newItemStatus;

    private Integer oldItemStatus;
}
