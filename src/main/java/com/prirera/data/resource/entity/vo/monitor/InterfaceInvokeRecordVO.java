/*
 * Names an interface by its platform code, id and name.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

@Data
public class InterfaceInvokeRecordVO {
    private Integer interfacePlatCode;
    private Long interfaceId;
    private String interfaceName;
}
