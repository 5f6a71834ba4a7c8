package com.prirera.data.center.entity.vo.dcinterface;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.dcinterface.GetInterfaceInfoVO: only the members this service calls.
 */
@Data
public class GetInterfaceInfoVO {
    private String interfaceName;
}
