package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

@Data
public class MetadataElementConfigVO {

    private Long elementId;

    private String elementCnName;

    private Integer elementDataLength;

    private String elementDataType;

    private String elementName;

    private Integer isSystem;
}
