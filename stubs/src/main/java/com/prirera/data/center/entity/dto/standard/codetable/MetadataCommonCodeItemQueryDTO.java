package com.prirera.data.center.entity.dto.standard.codetable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO: only the members this service calls.
 */
@Data
public class MetadataCommonCodeItemQueryDTO {
    private Long codeTableId;
    private Integer isQueryAll;
    private Integer pageIndex;
}
