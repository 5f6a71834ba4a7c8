/*
 * Lombok @Data bean for one column mapping of a sync table. It pairs the source column's name,
 * type, required flag and primary-key flag with a targetFieldId and targetFieldType.
 * dataSyncTaskTableId has the name and Long type of DataSyncTaskTablesPO's id.
 */
package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;

@Data
public class DataSyncTaskFieldsPO {
    private Long id;
    private Long dataSyncTaskTableId;
    private Integer order;
    private Long orgIdRecord;
    private Integer sourceFieldIsRequired;
    private String sourceFieldName;
    private String sourceFieldType;
    private Integer sourceIsPrimaryKey;
    private Long targetFieldId;
    private String targetFieldType;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
