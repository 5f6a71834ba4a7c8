package com.prirera.data.center.entity.dto.treesortmodel;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.treesortmodel.DCTreeSortModelDTO: only the members this service calls.
 */
@Data
public class DCTreeSortModelDTO {
}
