package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO: only the members this service calls.
 */
@Data
public class MetadataItemDTO {
    private Long elementId;
    private String elementName;
    private String elementCnName;
    private String elementDataType;
    private Integer elementDataLength;
    private Object elementValue;
    private Long directoryId;
    private Integer isRequired;
    private Integer isPrimaryKey;
}
