package com.prirera.data.center.entity.vo.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO: only the members this service calls.
 */
@Data
public class MetadataItemVO {
    private String displayConfig;
    private Long elementClass;
    private String elementCnName;
    private Integer elementDataLength;
    private String elementDataType;
    private Long elementId;
    private String elementName;
    private Integer elementOrder;
    private String elementValue;
    private Integer isCommon;
    private Integer isShow;
    private Integer isSystem;
}
