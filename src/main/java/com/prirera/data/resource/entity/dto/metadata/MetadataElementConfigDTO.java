package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.Date;

@Data
public class MetadataElementConfigDTO {

    private Date createTime;

    private String elementCnName;

    private Integer elementDataLength;

    private String elementDataType;

    private Long elementId;

    private String elementName;

    private Integer elementOrder;

    private Integer isDelete;

    private Integer isSystem;

    private Date updateTime;
}
