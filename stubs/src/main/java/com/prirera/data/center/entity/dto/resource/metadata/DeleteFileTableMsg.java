package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.DeleteFileTableMsg: only the members this service calls.
 */
@Data
public class DeleteFileTableMsg {
    private Long directoryId;
    private Long entityId;
    private Long fileTableId;
    private String platCode;
    private String tokenId;
}
