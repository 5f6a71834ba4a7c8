package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO: only the members this service calls.
 */
@Data
public class InfoItemPropertyDTO {
    private Long infoItemId;
    private Long entityId;
    private Long fileTableId;
    private String dataItemName;
    private String dataType;
    private Integer isPrimaryKey;
    private Integer isRequired;
}
