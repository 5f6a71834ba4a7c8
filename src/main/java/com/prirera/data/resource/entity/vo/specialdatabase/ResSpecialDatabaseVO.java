package com.prirera.data.resource.entity.vo.specialdatabase;

import lombok.Data;

import java.util.Date;

@Data
public class ResSpecialDatabaseVO {

    private Integer deleteAuthority;

    private Long specialDatabaseId;

    private Integer updateAuthority;

    private Integer order;

    private Long applyId;

    private String description;

    private Long orgIdRecord;

    private String specialDatabaseName;

    private Long userIdRecord;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;
}
