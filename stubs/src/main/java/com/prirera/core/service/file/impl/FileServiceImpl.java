package com.prirera.core.service.file.impl;

import com.prirera.core.service.file.FileOperationClient;
import com.prirera.core.service.file.IFileChunkUploadService;
import com.prirera.core.service.file.config.FileServerConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.impl.FileServiceImpl: only the members this service calls.
 * <p>
 * The file service bean; it hands out the clients of the file servers.
 */
@Service
public class FileServiceImpl implements IFileChunkUploadService {

    @Autowired
    private FileServerConfig fileServerConfig;

    @Override
    public FileOperationClient getDCFileOperationClient() {
        return getDCFileOperationClient(fileServerConfig.getDefaultFileServerMode());
    }

    @Override
    public FileOperationClient getDCFileOperationClient(Integer serverMode) {
        if (serverMode != null && serverMode == FileServerConfig.LOCAL_MODE) {
            return new LocalFileOperationClient(fileServerConfig.getLocalRootPath());
        }
        return new FtpFileOperationClient(fileServerConfig.getFtp());
    }
}
