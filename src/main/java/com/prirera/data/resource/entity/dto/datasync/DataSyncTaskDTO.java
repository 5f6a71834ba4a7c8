/*
 * Lombok @Data task settings: directory, source and target data sources, and Integer options for
 * structure change, dirty-data threshold, delete mode and timestamp marking.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class DataSyncTaskDTO {
    private Long dataSyncDirId;
    private Long sourceDataSourceId;
    private Long targetDataSourceId;
    private Integer syncTableStructureChange;
    private Integer dirtyDataThresholdValue;
    private Integer deleteMode;
    private Integer syncMarkTimestamp;
}
