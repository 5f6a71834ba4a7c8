package com.prirera.core.entity.vo.file;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.file.FileVO: only the members this service calls.
 */
@Data
public class FileVO {

    private Long fileId;
}
