/*
 * Lombok @Data file-info table matching FileInfoTablePO, except that it has no directoryId and
 * records owners as userIdRecord and orgIdRecord.
 */
package com.prirera.data.resource.entity.po.resources;

import java.util.Date;
import lombok.Data;

@Data
public class ResFileInfoTablePO {
    private Long fileTableId;
    private Integer dataCategory;
    private Long dataSourceId;
    private String description;
    private String fileRootPath;
    private String fileTableCnName;
    private String fileTableCode;
    private String fileTableName;
    private Integer fileTableOrder;
    private Long orgIdRecord;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
