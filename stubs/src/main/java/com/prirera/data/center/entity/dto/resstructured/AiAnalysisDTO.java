package com.prirera.data.center.entity.dto.resstructured;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resstructured.AiAnalysisDTO: only the members this service calls.
 */
@Data
public class AiAnalysisDTO {
    private Long fileId;
    private Long fileTableId;
    private Long entityId;
    private String entityName;
    private String dataSysDbid;
    private Long specialDatabaseId;
    private Integer dataResourceCategory;
    private Integer collectMode;
    private String platCode;
    private String tokenId;
    private List<String> aiAnalysisModel;
}
