package com.prirera.data.center.entity.dto.databasestruct;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.databasestruct.SysFieldDTO: only the members this service calls.
 */
@Data
public class SysFieldDTO {
    private String fieldName;
}
