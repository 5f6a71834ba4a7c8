/*
 * One row listing a sync task under its directory: the task name, order and run status, then the
 * data source id, type and name for both source and target, plus the recording user and creation
 * time.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

import java.util.Date;

@Data
public class DataSyncTaskAndDirVO {
    private Long dirId;
    private Long taskId;
    private String name;
    private Integer order;
    private Integer runStatus;
    private Long sourceDataSourceId;
    private String sourceDataType;
    private String sourceDataSourceName;
    private Long targetDataSourceId;
    private String targetDataType;
    private String targetDataSourceName;
    private Long userIdRecord;
    private String userNameRecord;
    private Date createTime;
}
