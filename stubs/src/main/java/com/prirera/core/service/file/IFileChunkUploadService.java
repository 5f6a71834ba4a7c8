package com.prirera.core.service.file;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.IFileChunkUploadService: only the members this service calls.
 */
public interface IFileChunkUploadService {
}
