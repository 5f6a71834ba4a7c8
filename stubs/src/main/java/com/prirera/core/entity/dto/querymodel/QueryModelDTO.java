package com.prirera.core.entity.dto.querymodel;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.querymodel.QueryModelDTO: only the members this service calls.
 * <p>
 * A grid query: filter, sort and page (pageIndex counts from 0; no paging for a null, 0 or negative pageSize).
 */
@Data
public class QueryModelDTO {

    private FilterModelDTO filterModel;

    private List<SortModelDTO> sortModels;

    private Integer pageIndex;

    private Integer pageSize;
}
