/*
 * Lombok @Data snapshot of platform counters, covering counts of interfaces, systems,
 * classifications, code tables, metadata and special databases, along with table, field and row
 * totals, disk usage and today's collection counts.
 */
package com.prirera.data.resource.entity.po.monitor;

import java.util.Date;
import lombok.Data;

@Data
public class ResourceMonitorPO {
    private Long id;
    private Integer applyInterfaceCount;
    private Integer businessSystemCount;
    private Integer classifyCount;
    private Integer codeTableCount;
    private Integer collectionInterfaceCount;
    /**
     * Disk space and file counts are Long, while the remaining counts are Integer and so hold at
     * most 2147483647.
     */
    private Long dataDiskSpace;
    private Integer dataShareCount;
    private Long managePlatDataDiskSpace;
    private Integer metadataCount;
    private Long platFileCount;
    private Integer specialDatabaseCount;
    private Integer specificDirClassify;
    private Long specificDirId;
    private String specificDirPlatCode;
    private Integer todayCollectionCount;
    private Long todayCollectionFileCount;
    private Integer totalDataCount;
    private Integer totalFieldCount;
    private Integer totalTableCount;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
