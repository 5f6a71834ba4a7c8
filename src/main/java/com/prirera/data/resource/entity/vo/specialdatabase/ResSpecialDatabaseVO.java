/*
 * A special database record: its id, apply id, name, description and order, update and delete
 * authority settings, recording user and organization, timestamps and deletion flag.
 */
package com.prirera.data.resource.entity.vo.specialdatabase;

import lombok.Data;

import java.util.Date;

@Data
public class ResSpecialDatabaseVO {

    private Long specialDatabaseId;

    private Long applyId;

    private Integer deleteAuthority;

    private String description;

    private Integer order;

    private Long orgIdRecord;

    private String specialDatabaseName;

    private Integer updateAuthority;

    private Long userIdRecord;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;
}
