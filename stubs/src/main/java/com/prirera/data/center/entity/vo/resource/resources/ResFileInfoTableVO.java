package com.prirera.data.center.entity.vo.resource.resources;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resources.ResFileInfoTableVO: only the members this service calls.
 */
@Data
public class ResFileInfoTableVO {
    private Date createTime;
    private Integer dataCategory;
    private Long dataSourceId;
    private String description;
    private String fileRootPath;
    private String fileTableCnName;
    private String fileTableCode;
    private Long fileTableId;
    private String fileTableName;
    private Integer fileTableOrder;
    private Long orgIdRecord;
    private Date updateTime;
    private Long userIdRecord;
}
