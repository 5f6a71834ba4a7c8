package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

/**
 * Links a data item id to a file info field id, with a token id.
 */
@Data
public class BindTheDataItemFileInfoFieldDTO {

    private Long dataItemId;

    private Long fieldId;

    private String tokenId;
}
