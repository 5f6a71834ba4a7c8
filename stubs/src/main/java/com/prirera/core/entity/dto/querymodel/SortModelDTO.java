package com.prirera.core.entity.dto.querymodel;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.querymodel.SortModelDTO: only the members this service calls.
 */
@Data
public class SortModelDTO {
}
