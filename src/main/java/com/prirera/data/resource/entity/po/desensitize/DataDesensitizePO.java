package com.prirera.data.resource.entity.po.desensitize;

import java.util.Date;
import lombok.Data;

@Data
public class DataDesensitizePO {
    private Long id;
    private Long fieldId;
    private Long orgIdRecord;
    private Integer platCode;
    private Long tableId;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
