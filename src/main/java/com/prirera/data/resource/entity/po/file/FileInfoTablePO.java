/*
 * Lombok @Data bean for a table describing stored files, with a fileRootPath, code and names, a
 * directoryId placing it in a directory tree, and a dataSourceId. FileInfoFieldPO rows carry the
 * same fileTableId.
 */
package com.prirera.data.resource.entity.po.file;

import java.util.Date;
import lombok.Data;

@Data
public class FileInfoTablePO {
    private Long fileTableId;
    private Integer dataCategory;
    private Long dataSourceId;
    private String description;
    private Long directoryId;
    private String fileRootPath;
    private String fileTableCnName;
    private String fileTableCode;
    private String fileTableName;
    private Integer fileTableOrder;
    private Long organizationId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
