package com.prirera.data.center.entity.dto.databasestruct;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.databasestruct.TableParamDTO: only the members this service calls.
 */
@Data
public class TableParamDTO {
    private String tableName;
    private String schemaName;
    private List<ColumnParamDTO> columns;
}
