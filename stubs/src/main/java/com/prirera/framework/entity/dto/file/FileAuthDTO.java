package com.prirera.framework.entity.dto.file;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.file.FileAuthDTO: only the members this service calls.
 */
@Data
public class FileAuthDTO {
}
