package com.prirera.framework.utils;

import java.util.regex.Pattern;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.Tools: only the members this service calls.
 */
public class Tools {

    private static final Pattern NUMERIC = Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$");

    private static final Pattern BINARY = Pattern.compile("^[01]+$");

    /**
     * True for a decimal number text, sign, fraction and exponent allowed ("12", "-1.5", "1.2E3").
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * True for a text of binary digits only ("0101").
     */
    public static boolean isBinary(String str) {
        return str != null && BINARY.matcher(str).matches();
    }
}
