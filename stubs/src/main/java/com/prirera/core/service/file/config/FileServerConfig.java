package com.prirera.core.service.file.config;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.config.FileServerConfig: only the members this service calls.
 */
public class FileServerConfig {
}
