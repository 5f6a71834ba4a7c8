package com.prirera.data.center.entity.dto.resource.apply;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.apply.GetApplyDirectoryTreeDTO: only the members this service calls.
 */
@Data
public class GetApplyDirectoryTreeDTO {
    private String directoryId;
    private String directoryName;
    private Integer directoryType;
    private Integer isOnlyMasterTable;
}
