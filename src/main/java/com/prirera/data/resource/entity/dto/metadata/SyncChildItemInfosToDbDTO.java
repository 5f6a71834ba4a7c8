package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

/**
 * Lists info item ids to sync under a parent info item, with directory, schema, table and context
 * values.
 */
@Data
public class SyncChildItemInfosToDbDTO {

    private Long directoryId;

    private Integer isRes;

    private List<Long> itemInfoIds;

    private Long parentInfoItemId;

    private String platCode;

    private String schemaName;

    private String tableName;

    private String tokenId;
}
