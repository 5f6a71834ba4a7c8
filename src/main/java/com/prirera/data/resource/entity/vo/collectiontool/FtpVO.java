package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

@Data
public class FtpVO {
    // path to upload to
    private String ftpPath;
    // path stored with the file
    private String ftpPathSave;
}
