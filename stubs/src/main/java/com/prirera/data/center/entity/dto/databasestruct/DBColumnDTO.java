package com.prirera.data.center.entity.dto.databasestruct;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO: only the members this service calls.
 */
@Data
public class DBColumnDTO {
    private String columnName;
    private String dataType;
    private String fullColumnType;
    private Integer dataLength;
    private Integer scale;
    private String description;
    private Integer isNullAble;
    private Integer isPrimaryKey;
    private Integer identification;
}
