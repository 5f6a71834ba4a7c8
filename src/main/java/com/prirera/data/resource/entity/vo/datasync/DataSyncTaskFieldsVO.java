/*
 * Field mapping for one table in a sync task: source and target table names, how the target table
 * is created, its directories, the mapping mode, an edit flag, and the source and target column
 * lists.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

import java.util.List;

@Data
public class DataSyncTaskFieldsVO {
    private Long id;
    private Long dataSyncTaskTableId;
    private String sourceTableName;
    private String targetTableName;
    private Integer targetTableCreateMode;
    private Long copyTableDirectoryId;
    private Long targetTableDirectoryId;
    private String directoryName;
    private Integer fieldMappingMode;
    private Boolean targetEditTable;
    private List<TableColumnsVO> sourceColumns;
    private List<TableColumnsVO> targetColumns;
}
