package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO: only the members this service calls.
 */
@Data
public class DeleteDirectoryDTO {
    private Long directoryId;
    private Integer dataResourceCategory;
    private String platCode;
    private Boolean enableLzdp;
    private Long specialDataBaseId;
}
