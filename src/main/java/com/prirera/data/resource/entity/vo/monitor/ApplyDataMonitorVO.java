/*
 * Usage figures: the table disk space, file counts overall and for today, and collection counts
 * for today and in total.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

@Data
public class ApplyDataMonitorVO {
    // KB
    private Long tableDiskSpace;
    private Long allCollectFileCount;
    private Long todayCollectFileCount;
    private Integer todayCollectionCount;
    private Integer totalCollectionCount;
}
