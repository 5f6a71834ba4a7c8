package com.prirera.data.center.entity.vo.statistics;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.statistics.GetDataInterfaceVO: only the members this service calls.
 */
@Data
public class GetDataInterfaceVO {
    private Long interfaceId;
    private String interfaceName;
}
