package com.prirera.data.center.entity.vo.resource.report;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.report.ReportVO: only the members this service calls.
 */
@Data
public class ReportVO {
    private String creator;
}
