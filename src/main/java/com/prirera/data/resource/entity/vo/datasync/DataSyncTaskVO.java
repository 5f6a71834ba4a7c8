/*
 * Full settings of one sync task: its directory, the source and target data sources with their
 * database types, the target database and schema, run status, structure-change, dirty-data
 * threshold, delete and timestamp options, first run time, and the tree of tables to sync.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class DataSyncTaskVO {
    private Long id;
    private Long dataSyncDirId;
    private Long sourceDataSourceId;
    private String sourceDbType;
    private Long targetDataSourceId;
    private String targetDbType;
    private String targetDataBaseName;
    private String targetDatabaseSchema;
    private Integer runStatus;
    private Integer syncTableStructureChange;
    private Integer dirtyDataThresholdValue;
    private Integer deleteMode;
    private Integer syncMarkTimestamp;
    private Date firstRunTime;
    private String userNameRecord;
    private Date createTime;
    private Date updateTime;
    private List<DataSourceTableTreeVO> dataSourceTableTreeVOList;
}
