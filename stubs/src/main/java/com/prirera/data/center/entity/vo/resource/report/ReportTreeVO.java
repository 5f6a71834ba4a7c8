package com.prirera.data.center.entity.vo.resource.report;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.report.ReportTreeVO: only the members this service calls.
 */
@Data
public class ReportTreeVO {
    private List<ReportTreeVO> children;
}
