/*
 * Import request for metadata entities: a list of schema and table pairs under a parent directory,
 * with a data source, special database, category and type codes and context ids.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

@Data
public class ImportMetadataEntityDTO {

    private Integer dataCategory;

    private Integer dataResourceCategory;

    private Long dataSourceId;

    private Integer dirCategory;

    private Integer importType;

    private Long organizationId;

    private Long parentDirectoryId;

    private String platCode;

    private Long specialDatabaseId;

    /**
     * Each TableInfoDTO holds only a schema name and a table name.
     */
    private List<TableInfoDTO> tableInfos;

    private String tokenId;

    private Long userId;
}
