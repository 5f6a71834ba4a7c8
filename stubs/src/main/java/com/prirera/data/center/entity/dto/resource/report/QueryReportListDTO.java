package com.prirera.data.center.entity.dto.resource.report;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.report.QueryReportListDTO: only the members this service calls.
 */
@Data
public class QueryReportListDTO extends QueryModelDTO {
    private Long parentId;
}
