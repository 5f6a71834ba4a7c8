/*
 * Describes one uploaded file: its stored, original and display names, extension, size, FTP path,
 * temporary flag, and owning user and organization.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

@Data
public class TempFileVO {
    private Long fileId;
    private String fileName;
    private String originalFileName;
    private String showFileName;
    private String fileExt;
    private Long fileSize;
    private String ftpPath;
    private Integer isTempFile;
    private Long userId;
    private Long organizationId;
}
