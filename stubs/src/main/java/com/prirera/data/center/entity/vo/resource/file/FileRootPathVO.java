package com.prirera.data.center.entity.vo.resource.file;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.file.FileRootPathVO: only the members this service calls.
 */
@Data
public class FileRootPathVO {
    private String fileRootPath;
}
