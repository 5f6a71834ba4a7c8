package com.prirera.core.entity.dto.querymodel;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.querymodel.QueryModelDTO: only the members this service calls.
 */
@Data
public class QueryModelDTO {
}
