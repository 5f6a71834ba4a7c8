package com.prirera.data.center.entity.vo.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataElementConfigVO: only the members this service calls.
 */
@Data
public class MetadataElementConfigVO {
    private Long elementId;
    private Integer elementOrder;
    private Integer isReference;
    private Integer isShow;
}
