package com.prirera.data.center.entity.dto.resource.file;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.file.FileRootPathDTO: only the members this service calls.
 */
@Data
public class FileRootPathDTO {
    private String fileRootPath;
}
