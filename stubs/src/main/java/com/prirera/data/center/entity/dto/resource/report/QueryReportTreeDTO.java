package com.prirera.data.center.entity.dto.resource.report;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.report.QueryReportTreeDTO: only the members this service calls.
 */
@Data
public class QueryReportTreeDTO {
    private Long parentId;
    private String name;
    private Integer isLazyLoading;
}
