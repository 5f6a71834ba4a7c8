package com.prirera.data.center.entity.dto.resource.report;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.report.UReportDTO: only the members this service calls.
 */
@Data
public class UReportDTO {
    private Long id;
    private String code;
    private Long userIdRecord;
    private Long orgIdRecord;
}
