package com.prirera.data.center.entity.dto.res;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.res.ResFileDTO: only the members this service calls.
 */
@Data
public class ResFileDTO {
    private String fileId;
    private String fileName;
    private String fileSuffix;
    private Long fileTableId;
    private Boolean haveTags;
    private String platCode;
    private Long specialDatabaseId;
}
