/*
 * A metadata element with its configured names, type, length, order and flags, plus elementValue,
 * which holds the value set for it as a string.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.Date;

@Data
public class MetadataItemVO {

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

    private String elementValue;
}
