/*
 * Lombok @Data bean tying a templateId to a datasource, directory and entity table, ordered by
 * sheetOrder and marked by isPrimaryTable. Every flag and counter is boxed, so an unset value is
 * null, and unboxing it to int throws.
 */
package com.prirera.data.resource.entity.po.collectiontool;

import java.util.Date;
import lombok.Data;

@Data
public class ExcelSheetPO {
    private Long sheetId;
    private Long datasourceId;
    private Long directoryId;
    private Long entityId;
    private String entityTableName;
    private Integer isPrimaryTable;
    private Long organizationId;
    private String platCode;
    private Integer sheetOrder;
    private Long templateId;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
