/*
 * Lombok @Data bean for a sync task that holds its source and target datasource ids and the
 * containing dataSyncDirId. It also stores the run status, first run time, a dirty-data threshold
 * and Integer switches for delete mode, timestamps and table-structure changes.
 * readWriteStatistics is a plain String, as in DataSyncTaskTablesPO.
 */
package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;

@Data
public class DataSyncTaskPO {
    private Long id;
    private Long dataSyncDirId;
    private Integer deleteMode;
    private Integer dirtyDataThresholdValue;
    private Date firstRunTime;
    private Long orgIdRecord;
    private String readWriteStatistics;
    private Integer runStatus;
    private Long sourceDataSourceId;
    private Integer syncMarkTimestamp;
    private Integer syncTableStructureChange;
    private Long targetDataSourceId;
    private Long userIdRecord;
    private String userNameRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
