/*
 * Lombok @Data bean for one interface call, holding start and end times, caller IP, parameter
 * strings, status and failure reason. elapsedTime is stored, not computed, so it matches
 * invokeEndTime minus invokeStartTime only if the writer sets it that way.
 */
package com.prirera.data.resource.entity.po.monitor;

import java.util.Date;
import lombok.Data;

@Data
public class InterfaceInvokeDetailPO {
    private Long id;
    private Long elapsedTime;
    private String failureReason;
    private Long interfaceId;
    private Integer interfacePlatCode;
    private Date invokeEndTime;
    private String invokeIp;
    private String invokeParameter;
    private Date invokeStartTime;
    private Integer invokeStatus;
    private Long invokeUserId;
    private Long orgId;
    private String outParameter;
    private String requestId;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
