package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.CheckEntityTableNameExistDTO: only the members this service calls.
 */
@Data
public class CheckEntityTableNameExistDTO {
    private String entityTableName;
    private Integer dataCategory;
    private String platCode;
    private String tokenId;
}
