package com.prirera.data.center.entity.dto.resource.report;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.report.ReportConfigDTO: only the members this service calls.
 */
@Data
public class ReportConfigDTO {
    private String title;
    private String applyAddress;
}
