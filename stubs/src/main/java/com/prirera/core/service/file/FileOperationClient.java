package com.prirera.core.service.file;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.FileOperationClient: only the members this service calls.
 */
public class FileOperationClient {
}
