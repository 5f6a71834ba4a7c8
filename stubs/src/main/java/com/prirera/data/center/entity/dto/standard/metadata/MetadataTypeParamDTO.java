package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO: only the members this service calls.
 */
@Data
public class MetadataTypeParamDTO {
    private String dbType;
    private String dbDataTypeName;
    private Integer length;
    private Integer scale;
}
