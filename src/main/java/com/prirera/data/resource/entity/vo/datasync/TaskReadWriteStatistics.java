/*
 * Adds flat read, to-sync, write and error totals beside the inherited holders; equality also
 * compares the superclass fields.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TaskReadWriteStatistics extends ReadWriteStatistics {
    private long readRecordCount;
    private long toSyncRecordCount;
    private long writeRecordCount;
    private long errorRecordCount;
}
