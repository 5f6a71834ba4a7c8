package com.prirera.data.center.entity.dto.treesortmodel;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.treesortmodel.DCTreeSortModelDTO: only the members this service calls.
 */
@Data
public class DCTreeSortModelDTO {
    private Long dragId;
    private Long parentId;
    private Boolean sameLevel;
    private List<Long> sortIds;
}
