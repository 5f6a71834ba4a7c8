package com.prirera.core.service.file.impl;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.impl.FileServiceImpl: only the members this service calls.
 */
public class FileServiceImpl {
}
