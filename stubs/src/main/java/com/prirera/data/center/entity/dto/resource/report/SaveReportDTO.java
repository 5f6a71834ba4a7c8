package com.prirera.data.center.entity.dto.resource.report;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.report.SaveReportDTO: only the members this service calls.
 */
@Data
public class SaveReportDTO {
    private Long id;
    private Long parentId;
    private String name;
    private Integer type;
    private ReportConfigDTO reportConfig;
}
