/*
 * Holds a data source, entity and directory id with a table name, a String-to-Integer field map,
 * an isResources flag, plat code and token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.Map;

@Data
public class ImportInfoItemToEntityParamDTO {

    private Long dataSourceId;

    private Long entityId;

    private Map<String, Integer> importFieldList;

    private Integer isResources;

    private String platCode;

    private String tableName;

    private String tokenId;

    private Long directoryId;
}
