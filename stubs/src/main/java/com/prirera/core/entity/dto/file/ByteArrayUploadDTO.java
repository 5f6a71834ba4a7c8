package com.prirera.core.entity.dto.file;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.file.ByteArrayUploadDTO: only the members this service calls.
 */
@Data
public class ByteArrayUploadDTO {

    private byte[] file;

    private Long fileId;

    private String fileName;

    private String moduleCode;
}
