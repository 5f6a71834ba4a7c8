package com.prirera.data.center.entity.po.resource.resfile;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.po.resource.resfile.DcPlanPO: only the members this service calls.
 */
@Data
public class DcPlanPO {
    private Long fileId;
    private String fileName;
    private Long fileTableId;
    private String platCode;
    private Long specialDatabaseId;
    private String tags;
}
