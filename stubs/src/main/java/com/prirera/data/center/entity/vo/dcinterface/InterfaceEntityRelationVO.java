package com.prirera.data.center.entity.vo.dcinterface;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO: only the members this service calls.
 */
@Data
public class InterfaceEntityRelationVO {
    private Long entityId;
    private Long interfaceId;
    private String interfaceName;
}
