package com.prirera.data.center.entity.dto.resource.etl;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.etl.GetEtlTableInfoDTO: only the members this service calls.
 */
@Data
public class GetEtlTableInfoDTO {
    private Long dataSourceId;
    private String tableName;
}
