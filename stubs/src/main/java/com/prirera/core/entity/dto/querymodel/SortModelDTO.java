package com.prirera.core.entity.dto.querymodel;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.querymodel.SortModelDTO: only the members this service calls.
 * <p>
 * A sort field; sortType 1 ascending, 0 descending.
 */
@Data
public class SortModelDTO {

    private String fieldName;

    private Integer sortType;
}
