/*
 * Lombok @Data definition of one configurable element, with its names, data type and length,
 * display order and an isSystem flag. Unlike most beans here, it has no user or organization
 * owner.
 */
package com.prirera.data.resource.entity.po.metadata;

import java.util.Date;
import lombok.Data;

@Data
public class MetadataElementConfigPO {
    private Long elementId;
    private String elementCnName;
    private Integer elementDataLength;
    private String elementDataType;
    private String elementName;
    private Integer elementOrder;
    private Integer isSystem;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
