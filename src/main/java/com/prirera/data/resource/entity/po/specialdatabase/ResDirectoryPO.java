package com.prirera.data.resource.entity.po.specialdatabase;

import lombok.Data;

@Data
public class ResDirectoryPO {
    private Long directoryId;
    private Integer directoryLevel;
    private String directoryName;
    private Integer directoryOrder;
    private Integer directoryType;
    private Long parentDirectoryId;
    private Long specialDatabaseId;
}
