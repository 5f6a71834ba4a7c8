package com.prirera.core.service.file;

import java.io.IOException;
import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.FileOperationClient: only the members this service calls.
 * <p>
 * Operations on the files of one file server; paths are server paths ("dir/sub/name.ext"). Close it when done.
 */
public interface FileOperationClient extends AutoCloseable {

    /**
     * Size and path of the file, or null when there is no such file.
     */
    FileInfo getFileInfo(String path) throws IOException;

    /**
     * Copies the server file to the local path (its folders created).
     */
    void download(String remotePath, String localPath) throws IOException;

    /**
     * Writes the stream to the server file from the byte offset on (0: the whole file, replaced); the folders
     * are created.
     */
    void uploadFile(String remotePath, long offset, InputStream inputStream) throws IOException;

    /**
     * Hands the content of the server file from the byte offset on to the consumer.
     */
    void transferRemoteFile(String path, long offset, InputStreamConsumer consumer) throws IOException;

    /**
     * Deletes the file name in the server folder path; nothing when it is not there.
     */
    void deleteFile(String path, String fileName) throws IOException;

    @Override
    void close() throws IOException;

    @Data
    @AllArgsConstructor
    class FileInfo {

        private String path;

        private long size;
    }

    @FunctionalInterface
    interface InputStreamConsumer {

        void accept(InputStream inputStream) throws IOException;
    }
}
