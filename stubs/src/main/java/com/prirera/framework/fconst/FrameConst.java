package com.prirera.framework.fconst;

/**
 * Replacement of the maker's library class com.prirera.framework.fconst.FrameConst: only the members this service calls.
 */
public class FrameConst {

    public static final Integer FALSE = 0;

    /**
     * Log levels of a log record.
     */
    public static class Log {

        public static final Integer LOG_LEVEL_SYSTEM = 1;

        public static final Integer LOG_LEVEL_ERROR = 2;
    }
}
