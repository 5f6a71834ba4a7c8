/*
 * A flat record of one sync directory: id, name, parent id, type and order, with the recording
 * user and user name, the organization and timestamps.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

import java.util.Date;

@Data
public class DataSyncDirBaseVO {
    private Long id;
    private String name;
    private Long parentId;
    private Integer type;
    private Integer order;
    private Long userIdRecord;
    private String userName;
    private Long orgIdRecord;
    private Date createTime;
    private Date updateTime;
}
