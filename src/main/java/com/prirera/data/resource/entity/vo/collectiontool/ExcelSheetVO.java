/*
 * Describes one sheet of a template: the template it belongs to, its target directory, entity and
 * table, the data source, a primary-table flag, the sheet order, the owner and timestamps.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.Date;

@Data
public class ExcelSheetVO {
    private Long sheetId;
    private Long templateId;
    private Long directoryId;
    private Long entityId;
    private String entityTableName;
    private Long datasourceId;
    private Integer isPrimaryTable;
    private Integer sheetOrder;
    private String platCode;
    private Long userId;
    private Long organizationId;
    private Date createTime;
    private Date updateTime;
}
