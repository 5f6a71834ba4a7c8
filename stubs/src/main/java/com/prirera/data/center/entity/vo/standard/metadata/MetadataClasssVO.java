package com.prirera.data.center.entity.vo.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataClasssVO: only the members this service calls.
 */
@Data
public class MetadataClasssVO {
    private String code;
    private Long id;
    private String name;
    private Integer order;
}
