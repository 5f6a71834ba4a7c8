package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO: only the members this service calls.
 */
@Data
public class InfoItemVO {
    private Integer dataLength;
    private Integer dataScale;
    private String dataType;
}
