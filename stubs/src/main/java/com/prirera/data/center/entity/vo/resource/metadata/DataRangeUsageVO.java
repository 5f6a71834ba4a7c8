package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.DataRangeUsageVO: only the members this service calls.
 */
@Data
public class DataRangeUsageVO {
    private Integer dataCategory;
    private String directoryId;
    private String parentDirectoryName;
    private String platCode;
    private Integer tableType;
}
