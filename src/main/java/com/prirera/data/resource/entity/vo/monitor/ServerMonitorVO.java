/*
 * A server entry given by its id, IP address and password.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

@Data
public class ServerMonitorVO {
    private Long id;
    private String ip;
    private String password;
}
