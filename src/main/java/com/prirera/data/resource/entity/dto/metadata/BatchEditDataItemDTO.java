package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

/**
 * One entry of a batch data item edit, tying a data item id to an info item id with the new name,
 * types, length, scale and key and reference flags.
 */
@Data
public class BatchEditDataItemDTO {

    private Long dataItemId;

    private String dataItemName;

    private String dataItemType;

    private Integer dataLength;

    private Integer dataScale;

    private String dataType;

    private Long infoItemId;

    private Integer isPrimaryKey;

    private Integer isReference;
}
