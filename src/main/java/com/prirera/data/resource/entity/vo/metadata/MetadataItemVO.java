package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

@Data
public class MetadataItemVO {

    private String elementDataType;

    private String elementName;

    private String elementValue;

    private Long elementId;

    private String elementCnName;

    private Integer elementDataLength;

    private Integer isSystem;
}
