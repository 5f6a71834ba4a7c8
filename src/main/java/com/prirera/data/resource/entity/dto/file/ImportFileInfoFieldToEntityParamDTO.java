/*
 * Carries a String-to-Integer field map with the plat code, table name, token, entity id and data
 * source id.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

import java.util.Map;

@Data
public class ImportFileInfoFieldToEntityParamDTO {

    private Map<String, Integer> importFieldList;

    private String platCode;

    private String tableName;

    private String tokenId;

    private Long entityId;

    private Long dataSourceId;
}
