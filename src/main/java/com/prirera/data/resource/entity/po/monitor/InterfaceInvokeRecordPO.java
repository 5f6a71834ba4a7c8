/*
 * Lombok @Data row naming an interface by id, name and an Integer interfacePlatCode, the same type
 * used in InterfaceInvokeDetailPO.
 */
package com.prirera.data.resource.entity.po.monitor;

import lombok.Data;

@Data
public class InterfaceInvokeRecordPO {
    private Long interfaceId;
    private String interfaceName;
    private Integer interfacePlatCode;
}
