/*
 * Lombok @Data bean for a stored file, holding its fileName, extension, byte count in fileSize and
 * ftpPath location. It keeps the originalFileName beside the stored fileName and marks temporary
 * files with an Integer isTempFile.
 */
package com.prirera.data.resource.entity.po.collectiontool;

import java.util.Date;
import lombok.Data;

@Data
public class TempFilePO {
    private Long fileId;
    private String fileExt;
    private String fileName;
    private Long fileSize;
    private String ftpPath;
    private Integer isTempFile;
    private Long organizationId;
    private String originalFileName;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
