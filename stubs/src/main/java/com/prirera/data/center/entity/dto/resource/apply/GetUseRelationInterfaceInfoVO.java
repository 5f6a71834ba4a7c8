package com.prirera.data.center.entity.dto.resource.apply;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.apply.GetUseRelationInterfaceInfoVO: only the members this service calls.
 */
@Data
public class GetUseRelationInterfaceInfoVO {
    private String applyId;
    private String applyName;
    private String applyType;
}
