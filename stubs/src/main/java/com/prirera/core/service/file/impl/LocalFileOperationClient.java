/*
 * Maps server paths onto files under a root folder with java.nio. resolve() strips leading slashes
 * and refuses any path that normalizes to a place outside the root. Each path operation goes
 * through resolve(), except the local target of download.
 */
package com.prirera.core.service.file.impl;

import com.prirera.core.service.file.FileOperationClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Part of the replacement of the maker's library com.prirera.core: a {@link FileOperationClient} of the local server
 * mode, whose server paths lie under a root folder.
 */
public class LocalFileOperationClient implements FileOperationClient {

    private final Path root;

    public LocalFileOperationClient(String rootPath) {
        this.root = Paths.get(rootPath).toAbsolutePath().normalize();
    }

    @Override
    public FileInfo getFileInfo(String path) throws IOException {
        Path file = resolve(path);
        return Files.isRegularFile(file) ? new FileInfo(path, Files.size(file)) : null;
    }

    @Override
    public void download(String remotePath, String localPath) throws IOException {
        Path target = Paths.get(localPath);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(resolve(remotePath), target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void uploadFile(String remotePath, long offset, InputStream inputStream) throws IOException {
        Path file = resolve(remotePath);
        Files.createDirectories(file.getParent());
        if (offset == 0) {
            Files.copy(inputStream, file, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(file,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             OutputStream out = java.nio.channels.Channels.newOutputStream(channel.position(offset))) {
            inputStream.transferTo(out);
        }
    }

    @Override
    public void transferRemoteFile(String path, long offset, InputStreamConsumer consumer) throws IOException {
        try (InputStream in = Files.newInputStream(resolve(path))) {
            in.skipNBytes(offset);
            consumer.accept(in);
        }
    }

    @Override
    public void deleteFile(String path, String fileName) throws IOException {
        Files.deleteIfExists(resolve(path == null || path.isEmpty() ? fileName : path + "/" + fileName));
    }

    @Override
    public void close() {
        // nothing is held open
    }

    /**
     * The local file of a server path; a path leading out of the root is refused.
     */
    private Path resolve(String path) throws IOException {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IOException("Path outside the file root: " + path);
        }
        return file;
    }
}
