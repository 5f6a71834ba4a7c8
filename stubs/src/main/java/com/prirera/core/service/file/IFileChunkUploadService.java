package com.prirera.core.service.file;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.IFileChunkUploadService: only the members this service calls.
 */
public interface IFileChunkUploadService {

    /**
     * A client of the file server of the default server mode.
     */
    FileOperationClient getDCFileOperationClient();

    /**
     * A client of the file server of that server mode (FileServerConfig.FTP_MODE or LOCAL_MODE).
     */
    FileOperationClient getDCFileOperationClient(Integer serverMode);
}
