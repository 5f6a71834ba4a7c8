/*
 * Dashboard figures with the same field names and types as MonitorDataVO; it is not a subclass, so
 * a copy by property name fills every field, while a field added to one class must be added to the
 * other by hand.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

@Data
public class ResourceMonitorVO {
    private String businessSystemCount;
    private String totalDataCount;
    private String todayCollectionCount;
    private String todayCollectionFileCount;
    private String platFileCount;
    private String codeTableCount;
    private String dataDiskSpace;
    private String managePlatDataDiskSpace;
    private Integer applyInterfaceCount;
    private Integer collectionInterfaceCount;
    private Integer classifyCount;
    private Integer dataShareCount;
    private Integer specialDatabaseCount;
    private Integer totalFieldCount;
    private Integer totalTableCount;
    private Integer metadataCount;
}
