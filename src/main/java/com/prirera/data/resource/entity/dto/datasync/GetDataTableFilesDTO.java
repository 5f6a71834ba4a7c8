/*
 * Lombok @Data request about one sync table: task and table ids, data source, source and target
 * database types, and the source location in SourceTableInfo. It also holds the create mode, copy
 * table, delete and timestamp options, two flags, the plat code and the token.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class GetDataTableFilesDTO {
    private Long taskId;
    private Long taskTableId;
    private Long dataSourceId;
    // source database type
    private String type;
    private String targetDbType;
    private SourceTableInfo sourceTableInfo;
    private Integer createTableMode;
    private Long copyTableId;
    private Integer deleteMode;
    private Integer syncMarkTimestamp;
    private Boolean isSwitchDataBase;
    private Integer isRes;
    private String platCode;
    private String tokenId;

    @Data
    public static class SourceTableInfo {
        private String databaseName;
        private String schemaName;
        private String tableName;
    }
}
