package com.prirera.framework.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Replacement of the maker's library class com.prirera.framework.ftp.FTPUtil: only the members this service calls.
 */
public class FTPUtil {

    /**
     * Uploads the local file as remoteDir/fileName (the directories are created when missing); false when
     * the server refuses or cannot be reached.
     */
    public static boolean uploadFile(String host, int port, String username, String password,
                                     String remoteDir, String fileName, String localFilePath) {
        FTPClient ftp = new FTPClient();
        try {
            login(ftp, host, port, username, password);
            changeToDirectory(ftp, remoteDir, true);
            try (InputStream in = new FileInputStream(localFilePath)) {
                return ftp.storeFile(fileName, in);
            }
        } catch (IOException e) {
            return false;
        } finally {
            disconnect(ftp);
        }
    }

    /**
     * Downloads remoteDir/fileName into the local path (its folders created) and returns that file.
     */
    public static File downloadFile(String host, int port, String username, String password,
                                    String remoteDir, String fileName, String localFilePath) throws IOException {
        FTPClient ftp = new FTPClient();
        File localFile = new File(localFilePath);
        try {
            login(ftp, host, port, username, password);
            changeToDirectory(ftp, remoteDir, false);
            if (localFile.getParentFile() != null) {
                localFile.getParentFile().mkdirs();
            }
            boolean done;
            try (OutputStream out = new FileOutputStream(localFile)) {
                done = ftp.retrieveFile(fileName, out);
            }
            if (!done) {
                localFile.delete();
                throw new IOException("FTP download of " + remoteDir + "/" + fileName + " failed: " + ftp.getReplyString());
            }
            return localFile;
        } finally {
            disconnect(ftp);
        }
    }

    private static void login(FTPClient ftp, String host, int port, String username, String password) throws IOException {
        ftp.setControlEncoding(StandardCharsets.UTF_8.name());
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(username, password)) {
            throw new IOException("FTP login to " + host + ":" + port + " failed: " + ftp.getReplyString());
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /**
     * Changes into the directory, one level at a time from the root for an absolute path, creating each
     * missing level when asked to.
     */
    private static void changeToDirectory(FTPClient ftp, String dir, boolean create) throws IOException {
        if (dir == null || dir.isEmpty()) {
            return;
        }
        if (dir.startsWith("/")) {
            ftp.changeWorkingDirectory("/");
        }
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!ftp.changeWorkingDirectory(part)) {
                if (!create || !ftp.makeDirectory(part) || !ftp.changeWorkingDirectory(part)) {
                    throw new IOException("FTP directory " + dir + " is not available: " + ftp.getReplyString());
                }
            }
        }
    }

    private static void disconnect(FTPClient ftp) {
        if (ftp.isConnected()) {
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (IOException ignored) {
                // the transfer result is already known
            }
        }
    }
}
