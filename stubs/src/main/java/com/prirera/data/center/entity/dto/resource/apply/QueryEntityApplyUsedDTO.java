package com.prirera.data.center.entity.dto.resource.apply;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.apply.QueryEntityApplyUsedDTO: only the members this service calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryEntityApplyUsedDTO {
    private Long directoryId;
    private Long entityId;
    private Boolean enableLzdp;
}
