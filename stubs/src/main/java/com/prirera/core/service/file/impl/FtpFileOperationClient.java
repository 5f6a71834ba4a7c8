/*
 * Carries out file operations on one FTP server through Apache Commons Net. Each operation first
 * calls connected(), which logs in on first use or after the connection has dropped, then sets
 * passive mode and binary type; close() logs out. Upload and read set a restart offset and reset
 * it to zero afterwards, so a later transfer starts again at byte zero.
 */
package com.prirera.core.service.file.impl;

import com.prirera.core.service.file.FileOperationClient;
import com.prirera.core.service.file.config.FileServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Part of the replacement of the maker's library com.prirera.core: a {@link FileOperationClient} of the FTP server,
 * connected on first use.
 */
public class FtpFileOperationClient implements FileOperationClient {

    private final FileServerConfig.Ftp config;

    private FTPClient ftp;

    public FtpFileOperationClient(FileServerConfig.Ftp config) {
        this.config = config;
    }

    @Override
    public FileInfo getFileInfo(String path) throws IOException {
        FTPFile file = connected().mlistFile(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        return new FileInfo(path, file.getSize());
    }

    @Override
    public void download(String remotePath, String localPath) throws IOException {
        File localFile = new File(localPath);
        if (localFile.getParentFile() != null) {
            localFile.getParentFile().mkdirs();
        }
        boolean done;
        try (OutputStream out = new FileOutputStream(localFile)) {
            done = connected().retrieveFile(remotePath, out);
        }
        if (!done) {
            localFile.delete();
            throw new IOException("FTP download of " + remotePath + " failed: " + ftp.getReplyString());
        }
    }

    @Override
    public void uploadFile(String remotePath, long offset, InputStream inputStream) throws IOException {
        FTPClient client = connected();
        int slash = remotePath.lastIndexOf('/');
        if (slash > 0) {
            makeDirectories(remotePath.substring(0, slash));
        }
        client.setRestartOffset(offset);
        boolean done = offset > 0 ? client.appendFile(remotePath, inputStream) : client.storeFile(remotePath, inputStream);
        client.setRestartOffset(0);
        if (!done) {
            throw new IOException("FTP upload of " + remotePath + " failed: " + client.getReplyString());
        }
    }

    @Override
    public void transferRemoteFile(String path, long offset, InputStreamConsumer consumer) throws IOException {
        FTPClient client = connected();
        client.setRestartOffset(offset);
        InputStream in = client.retrieveFileStream(path);
        client.setRestartOffset(0);
        if (in == null) {
            throw new IOException("FTP read of " + path + " failed: " + client.getReplyString());
        }
        try {
            consumer.accept(in);
        } finally {
            in.close();
            // the server answers the end of the transfer; an aborted read is answered with an error, which is fine
            client.completePendingCommand();
        }
    }

    @Override
    public void deleteFile(String path, String fileName) throws IOException {
        String fullPath = path == null || path.isEmpty() ? fileName : path + "/" + fileName;
        FTPClient client = connected();
        if (!client.deleteFile(fullPath)) {
            String reply = client.getReplyString();
            // servers refuse the delete of a missing file in different ways
            if (client.mlistFile(fullPath) != null) {
                throw new IOException("FTP delete of " + fullPath + " failed: " + reply);
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.logout();
            } finally {
                ftp.disconnect();
            }
        }
    }

    private FTPClient connected() throws IOException {
        if (ftp == null || !ftp.isConnected()) {
            FTPClient client = new FTPClient();
            client.setControlEncoding(StandardCharsets.UTF_8.name());
            client.connect(config.getHost(), config.getPort());
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(config.getUsername(), config.getPassword())) {
                String reply = client.getReplyString();
                client.disconnect();
                throw new IOException("FTP login to " + config.getHost() + ":" + config.getPort() + " failed: " + reply);
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            ftp = client;
        }
        return ftp;
    }

    /**
     * Creates the missing folders of the path, level by level.
     */
    private void makeDirectories(String dir) throws IOException {
        StringBuilder current = new StringBuilder(dir.startsWith("/") ? "/" : "");
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            current.append(part);
            ftp.makeDirectory(current.toString());
            current.append('/');
        }
    }
}
