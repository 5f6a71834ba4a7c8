package com.prirera.data.center.entity.dto.databasestruct;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.databasestruct.DBTableDTO: only the members this service calls.
 */
@Data
public class DBTableDTO {
    // 带库或模式前缀的表名，如 db.t_area
    private String name;
    private String tableName;
    private String schemaName;
}
