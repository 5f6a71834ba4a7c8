package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

import java.util.List;

@Data
public class DataSyncTaskLogVO {
    private List<String> logs;
    // create time of the last entry, for the next poll
    private Long returnTime;
}
