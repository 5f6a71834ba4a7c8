/*
 * Groups the sync counters into four holder objects with public fields: records read, records
 * written (inserts, updates, deletes), error records, and records still to sync.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

@Data
public class ReadWriteStatistics {
    /**
     * Each holder is created with the instance, so the getters return non-null holders unless a
     * setter replaces them.
     */
    private Input input = new Input();
    private Output output = new Output();
    private Error error = new Error();
    private ToSync toSync = new ToSync();

    public static class Input {
        public long readRecordCount;
    }

    public static class Output {
        public long insertRecordCount;
        public long updateRecordCount;
        public long deleteRecordCount;
    }

    public static class Error {
        public long errorRecordCount;
    }

    public static class ToSync {
        public long toSyncRecordCount;
    }
}
