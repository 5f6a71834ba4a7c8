/*
 * Lombok @Data bean for one source table of a sync task. It names the source database, schema and
 * table and the target database, and records the target table's directory. Integer modes set how
 * fields are mapped and how the target table is created. dataSyncTaskInfo and readWriteStatistics
 * are plain Strings whose format this class does not fix.
 */
package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;

@Data
public class DataSyncTaskTablesPO {
    private Long id;
    private Long dataSyncTaskId;
    private String dataSyncTaskInfo;
    private Integer fieldMappingMode;
    private Long orgIdRecord;
    private String platCode;
    private String readWriteStatistics;
    private String sourceDatabaseName;
    private String sourceDatabaseSchema;
    private String sourceTableName;
    private String targetDatabaseName;
    private Integer targetTableCreateMode;
    private Long targetTableDirectoryId;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
