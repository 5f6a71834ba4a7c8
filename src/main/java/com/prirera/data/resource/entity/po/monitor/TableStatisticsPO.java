/*
 * Lombok @Data row for a table's data count, display flag and order. tableId is a String rather
 * than a Long, and tablePlatCode is an Integer.
 */
package com.prirera.data.resource.entity.po.monitor;

import java.util.Date;
import lombok.Data;

@Data
public class TableStatisticsPO {
    private String tableId;
    private Integer dataCount;
    private Integer isShow;
    private Integer order;
    private Long orgId;
    private Integer tablePlatCode;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
