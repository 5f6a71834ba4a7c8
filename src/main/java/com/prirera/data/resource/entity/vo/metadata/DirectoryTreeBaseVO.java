package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class DirectoryTreeBaseVO {

    private List<DirectoryTreeBaseVO> children;

    private Long directoryId;

    private Long parentDirectoryId;

    private Integer state;

    private Integer directoryOrder;

    private Integer dataCategory;

    private Long dataSourceId;

    private String description;

    private Integer directoryCategory;

    private String directoryCode;

    private Integer directoryLevel;

    private String directoryName;

    private Integer directoryType;

    private Long fileTableId;

    private Long organizationId;

    private Long specialDatabaseId;

    private Long userId;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;
}
