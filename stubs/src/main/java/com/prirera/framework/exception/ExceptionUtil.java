package com.prirera.framework.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Replacement of the maker's library class com.prirera.framework.exception.ExceptionUtil: only the members this service calls.
 */
public class ExceptionUtil {

    /**
     * The full stack trace text of the exception, causes included.
     */
    public static String getStackTraceMsg(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
