/*
 * Lombok @Data bean for a monitored server: ip, password and a timingCron string holding a cron
 * expression.
 */
package com.prirera.data.resource.entity.po.monitor;

import java.util.Date;
import lombok.Data;

@Data
public class ServerMonitorPO {
    private Long id;
    private String ip;
    private String password;
    private String timingCron;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
