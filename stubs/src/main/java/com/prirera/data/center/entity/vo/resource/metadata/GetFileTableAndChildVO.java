package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.GetFileTableAndChildVO: only the members this service calls.
 */
@Data
public class GetFileTableAndChildVO {
    private Long dataSourceId;
    private Long directoryId;
    private String directoryName;
    private Long fileTableId;
    private Boolean isFileTable;
}
