package com.prirera.data.resource.entity.po.metadata;

import lombok.Data;

@Data
public class MetadataElementConfigPO {
    private Long elementId;
    private String elementCnName;
    private Integer elementDataLength;
    private String elementDataType;
    private String elementName;
    private Integer isSystem;
}
