package com.prirera.data.center.entity.vo.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO: only the members this service calls.
 */
@Data
public class MetadataDataItemTypeVO {
    private String name;
    private String typeCode;
}
