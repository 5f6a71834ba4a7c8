/*
 * Identifies a task table whose dirty data can be rerun, with its target directory and table,
 * source database, current stage and dirty record count.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

@Data
public class DirtyDataRerunInfoVO {
    private Long taskId;
    private Long tableId;
    private Long targetTableDirectoryId;
    private String targetTableName;
    private String sourceDbName;
    private Integer currentStage;
    private Long dirtyDataCount;
}
