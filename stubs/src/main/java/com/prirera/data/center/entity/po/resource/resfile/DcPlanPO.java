package com.prirera.data.center.entity.po.resource.resfile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.po.resource.resfile.DcPlanPO: only the members this service calls.
 */
// a search hit carries the other fields of the index document too (recommend_search_txt, ...)
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DcPlanPO {
    private Long fileId;
    private String fileName;
    private Long fileTableId;
    private String platCode;
    private Long specialDatabaseId;
    private String tags;
}
