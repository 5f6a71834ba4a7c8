package com.prirera.data.center.entity.enums;

import lombok.Getter;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.enums.MetadataEntityRelationsTypeEnum: only the members this service calls.
 */
@Getter
public enum MetadataEntityRelationsTypeEnum {
    // 引用关系
    Reference(1);

    private final Integer typeCode;

    MetadataEntityRelationsTypeEnum(Integer typeCode) {
        this.typeCode = typeCode;
    }
}
