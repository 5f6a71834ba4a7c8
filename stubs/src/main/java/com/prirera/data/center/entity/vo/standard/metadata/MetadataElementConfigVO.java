package com.prirera.data.center.entity.vo.standard.metadata;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataElementConfigVO: only the members this service calls.
 */
@Data
public class MetadataElementConfigVO {
    private Date createTime;
    private String elementCnName;
    private Integer elementDataLength;
    private String elementDataType;
    private Long elementId;
    private String elementName;
    private Integer elementOrder;
    private Integer isReference;
    private Integer isShow;
    private Integer isSystem;
    private Date updateTime;
}
