package com.prirera.framework.utils;

import java.util.UUID;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.WorkerId: only the members this service calls.
 * <p>
 * Ids are snowflake-like: milliseconds since 2020-01-01 in the high bits, then a 10-bit worker number and a
 * 12-bit sequence, so they are unique in this process and increasing.
 */
public class WorkerId {

    private static final long EPOCH = 1577836800000L;

    private static final long WORKER = (ProcessHandle.current().pid() & 0x3FF);

    private static long lastTime = -1L;

    private static long sequence = 0L;

    /**
     * A new GUID text (32 hex digits, no dashes).
     */
    public static String getNextId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A new id as a Long, or its decimal text for String.class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getNextId(Class<T> type) {
        long id = nextLong();
        if (type == String.class) {
            return (T) String.valueOf(id);
        }
        return (T) Long.valueOf(id);
    }

    private static synchronized long nextLong() {
        long now = System.currentTimeMillis();
        if (now < lastTime) {
            now = lastTime;
        }
        if (now == lastTime) {
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                now = lastTime + 1;
            }
        } else {
            sequence = 0;
        }
        lastTime = now;
        return ((now - EPOCH) << 22) | (WORKER << 12) | sequence;
    }
}
