package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;

@Data
public class DataSyncLogPO {
    private Long id;
    private String level;
    private String msg;
    private Long orgIdRecord;
    private Long taskId;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
