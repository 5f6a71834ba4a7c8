package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.FileTableUsedInfoDTO: only the members this service calls.
 */
@Data
public class FileTableUsedInfoDTO {
    private Long directoryId;
    private Long fileTableId;
}
