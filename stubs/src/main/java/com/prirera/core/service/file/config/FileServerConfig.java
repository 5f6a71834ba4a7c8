package com.prirera.core.service.file.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Replacement of the maker's library class com.prirera.core.service.file.config.FileServerConfig: only the members this service calls.
 * <p>
 * Where files are kept: the FTP server (server mode {@link #FTP_MODE}) or a local folder (server mode
 * {@link #LOCAL_MODE}).
 */
@Data
@Component
public class FileServerConfig {

    public static final int FTP_MODE = 1;

    public static final int LOCAL_MODE = 2;

    /**
     * Server mode of files whose record names none.
     */
    @Value("${data-center.file.default-server-mode:1}")
    private Integer defaultFileServerMode;

    /**
     * Seconds a download authorization stays valid.
     */
    @Value("${data-center.file.download-expire-time:1800}")
    private int fileDownloadExpireTime;

    /**
     * Folder for temporary copies of files.
     */
    @Value("${data-center.file.temp-path:${java.io.tmpdir}/dc-file-temp}")
    private String tempFilePath;

    /**
     * Root folder of the local server mode.
     */
    @Value("${data-center.file.local-root:${java.io.tmpdir}/dc-file}")
    private String localRootPath;

    private final Ftp ftp;

    public FileServerConfig(@Value("${data-center.ftp.host:127.0.0.1}") String host,
                            @Value("${data-center.ftp.port:2121}") int port,
                            @Value("${data-center.ftp.username:dc}") String username,
                            @Value("${data-center.ftp.password:dc}") String password) {
        this.ftp = new Ftp(host, port, username, password);
    }

    @Data
    public static class Ftp {

        private final String host;

        private final int port;

        private final String username;

        private final String password;
    }
}
