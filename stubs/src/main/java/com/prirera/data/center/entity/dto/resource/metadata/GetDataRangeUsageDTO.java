package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.GetDataRangeUsageDTO: only the members this service calls.
 */
@Data
public class GetDataRangeUsageDTO {
    private Long codeTableId;
}
