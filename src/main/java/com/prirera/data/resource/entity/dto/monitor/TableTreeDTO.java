package com.prirera.data.resource.entity.dto.monitor;

import lombok.Data;

/**
 * Snake-case field, so Lombok names its accessors getTable_name and setTable_name.
 */
@Data
public class TableTreeDTO {
    private String table_name;
}
