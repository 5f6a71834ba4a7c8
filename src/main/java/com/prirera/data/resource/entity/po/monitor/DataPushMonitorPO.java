/*
 * Lombok @Data bean recording an Integer pushStatus and names for one interface user;
 * interfaceUserId is its only id field.
 */
package com.prirera.data.resource.entity.po.monitor;

import java.util.Date;
import lombok.Data;

@Data
public class DataPushMonitorPO {
    private Long interfaceUserId;
    private String interfaceUserCnName;
    private String interfaceUserName;
    private Integer pushStatus;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
