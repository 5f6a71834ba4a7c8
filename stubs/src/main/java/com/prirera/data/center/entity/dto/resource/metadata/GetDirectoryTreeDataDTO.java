package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO: only the members this service calls.
 */
@Data
public class GetDirectoryTreeDataDTO {
    private Long directoryId;
    private String directoryName;
    private Integer directoryType;
    private Integer dataCategory;
    private Integer dataResourceCategory;
    private Integer isLazyLoading;
    private Integer isOnlyMasterTable;
    private Integer isReturnLayerType;
    private List<Long> selectIdList;
    private Long specialDatabaseId;
    private Long targetDataSourceId;
    private String targetDataBaseName;
    private String targetDataSchemaName;
    private String platCode;
    private String tokenId;
}
