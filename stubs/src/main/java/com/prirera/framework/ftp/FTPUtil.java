package com.prirera.framework.ftp;

/**
 * Replacement of the maker's library class com.prirera.framework.ftp.FTPUtil: only the members this service calls.
 */
public class FTPUtil {
}
