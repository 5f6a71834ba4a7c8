/*
 * A node in a tree of directories and source tables, where childNodes nests the same type and each
 * node carries its data source, database, schema and table names; ids here are strings.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

import java.util.List;

@Data
public class DataSourceTableTreeVO {
    private String tableId;
    private String parentId;
    private String directoryName;
    private Integer directoryType;
    private String databaseBaseType;
    private Long dataSourceId;
    private String sourceDatabaseName;
    private String sourceDatabaseSchema;
    private String sourceTableName;
    private Long targetTableId;
    private Boolean isTableDelete;
    private List<DataSourceTableTreeVO> childNodes;
}
