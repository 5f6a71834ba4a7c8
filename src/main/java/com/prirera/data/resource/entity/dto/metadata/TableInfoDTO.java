package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

/**
 * One schema name and table name pair; the element type of ImportMetadataEntityDTO.tableInfos.
 */
@Data
public class TableInfoDTO {

    private String schemaName;

    private String tableName;
}
