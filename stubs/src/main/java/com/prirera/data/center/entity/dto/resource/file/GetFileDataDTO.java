package com.prirera.data.center.entity.dto.resource.file;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.file.GetFileDataDTO: only the members this service calls.
 */
@Data
public class GetFileDataDTO {
    private Long directoryId;
    private Long fileTableId;
    private Long fileId;
    private Long specialDatabaseId;
    private String platCode;
    private String title;
    private String searchValue;
    private List<String> tags;
    private Integer pageIndex;
    private Integer pageSize;
}
