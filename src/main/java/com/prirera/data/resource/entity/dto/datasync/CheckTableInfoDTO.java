/*
 * Lombok @Data holder: a DataSyncTableDTO list and an isSwitchDatabase flag.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

import java.util.List;

@Data
public class CheckTableInfoDTO {
    private List<DataSyncTableDTO> dataSyncDirIdTable;
    private Boolean isSwitchDatabase;
}
