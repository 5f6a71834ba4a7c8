/*
 * Status of one interface service, with its id, name, URL and update time.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

import java.util.Date;

@Data
public class InterfaceServiceMonitorVO {
    private Long id;
    private String name;
    private String url;
    private Integer status;
    private Date updateTime;
}
