package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;

@Data
public class DataSyncDirtyDataPO {
    private Long id;
    private String dataSyncDirtyDataReason;
    private Long dataSyncTableId;
    private Long dataSyncTaskId;
    private Long orgIdRecord;
    private String parameters;
    private String sql;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
