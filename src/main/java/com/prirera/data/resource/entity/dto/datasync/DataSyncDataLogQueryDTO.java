package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class DataSyncDataLogQueryDTO {
    private Long taskId;
    // epoch millis; only later entries are returned
    private Long startTime;
}
