/*
 * Push status for one interface user, together with the user's id and names.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

@Data
public class DataPushMonitorVo {
    private Long interfaceUserId;
    private String interfaceUserName;
    private String interfaceUserCnName;
    private Integer pushStatus;
}
