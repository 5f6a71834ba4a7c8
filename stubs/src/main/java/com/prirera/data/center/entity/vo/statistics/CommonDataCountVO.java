package com.prirera.data.center.entity.vo.statistics;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.statistics.CommonDataCountVO: only the members this service calls.
 */
@Data
public class CommonDataCountVO {
    private Integer classifyCount;
    private Integer totalDataTableCount;
    private Integer totalDataTableFieldCount;
    private Integer totalFileTableCount;
    private Integer totalFileTableFieldCount;
}
