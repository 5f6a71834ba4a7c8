/*
 * Record count for one table, by id and name, with platform, visibility, display order, owner and
 * timestamps; tableId is a string.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

import java.util.Date;

@Data
public class TableStatisticsVO {
    private String tableId;
    private String tableName;
    // 0 Collection, 1 Manage, 2 Apply
    private Integer tablePlatCode;
    private Integer dataCount;
    private Integer isShow;
    private Integer order;
    private Long userId;
    private Long orgId;
    private Date createTime;
    private Date updateTime;
}
