/*
 * Lombok @Data save: task id, switch flag, task settings and the table mappings.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

import java.util.List;

@Data
public class SaveDataSyncTaskDTO {
    private Long taskId;
    private Boolean isSwitchDatabase;
    private DataSyncTaskDTO dataSyncTask;
    private List<DataSyncTableDTO> dataSyncTable;
}
