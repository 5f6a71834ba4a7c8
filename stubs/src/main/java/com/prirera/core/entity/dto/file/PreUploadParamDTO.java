package com.prirera.core.entity.dto.file;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.file.PreUploadParamDTO: only the members this service calls.
 */
@Data
public class PreUploadParamDTO {
}
