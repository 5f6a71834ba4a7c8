/*
 * One recorded interface call: the request and interface ids, the caller, status, start and end
 * times, elapsed time, IP, failure reason, input and output parameters, owner and timestamps.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

import java.util.Date;

@Data
public class InterfaceInvokeDetailVO {
    private Long id;
    private Integer interfacePlatCode;
    private String requestId;
    private Long interfaceId;
    private Long invokeUserId;
    private String invokeUserName;
    private Integer invokeStatus;
    private Date invokeStartTime;
    private Date invokeEndTime;
    private Long elapsedTime;
    private String invokeIp;
    private String failureReason;
    private String invokeParameter;
    private String outParameter;
    private Long userId;
    private Long orgId;
    private Date createTime;
    private Date updateTime;
}
