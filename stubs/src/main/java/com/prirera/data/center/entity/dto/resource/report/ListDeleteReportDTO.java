package com.prirera.data.center.entity.dto.resource.report;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.report.ListDeleteReportDTO: only the members this service calls.
 */
@Data
public class ListDeleteReportDTO extends ListDeleteModelDTO {
    private Long parentId;
}
