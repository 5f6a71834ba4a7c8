/*
 * Lombok @Data rule covering part of one field's value with coverValue over coverLength,
 * positioned by offset and offsetDirection. platCode is an Integer here, unlike the String
 * platCode of the sync and collection-tool beans, and type is a Long.
 */
package com.prirera.data.resource.entity.po.desensitize;

import java.util.Date;
import lombok.Data;

@Data
public class DataDesensitizePO {
    private Long id;
    private Integer coverLength;
    private String coverValue;
    private Long fieldId;
    private Integer offset;
    private Integer offsetDirection;
    private Long orgIdRecord;
    private Integer platCode;
    private Long tableId;
    private Integer tableType;
    private Long type;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
