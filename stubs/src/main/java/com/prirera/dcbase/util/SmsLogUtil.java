package com.prirera.dcbase.util;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.SmsLogUtil: only the members this service calls.
 */
public class SmsLogUtil {
}
