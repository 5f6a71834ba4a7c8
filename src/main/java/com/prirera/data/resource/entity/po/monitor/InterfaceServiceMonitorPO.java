/*
 * Lombok @Data row with a service's id, name, url, Integer status and updateTime; it has no
 * isDelete field.
 */
package com.prirera.data.resource.entity.po.monitor;

import java.util.Date;
import lombok.Data;

@Data
public class InterfaceServiceMonitorPO {
    private Long id;
    private String name;
    private Integer status;
    private String url;
    private Date updateTime;
}
