/*
 * Lombok @Data mapping of one source table to one target table in a sync task. Each side has a
 * database, schema and table. It also holds the target data source, create mode, two directories,
 * the field mapping mode, an isRes flag, and the column lists for both sides.
 */
package com.prirera.data.resource.entity.dto.datasync;

import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import lombok.Data;

import java.util.List;

@Data
public class DataSyncTableDTO {
    private Long id;
    private Long dataSyncTaskId;
    private String sourceDatabaseName;
    private String sourceDatabaseSchema;
    private String sourceTableName;
    private Long targetDataSourceId;
    private String targetDatabaseName;
    private String targetDatabaseSchema;
    private String targetTableName;
    private Integer targetTableCreateMode;
    private Long targetTableDirectoryId;
    private Long copyTableDirectoryId;
    private Integer fieldMappingMode;
    private Integer isRes;
    private List<TableColumnsVO> sourceColumns;
    private List<TableColumnsVO> targetColumns;
}
