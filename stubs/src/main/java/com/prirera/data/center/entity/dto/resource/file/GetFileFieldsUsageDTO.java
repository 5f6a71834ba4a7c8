package com.prirera.data.center.entity.dto.resource.file;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.file.GetFileFieldsUsageDTO: only the members this service calls.
 */
@Data
public class GetFileFieldsUsageDTO {
    private Long entityId;
    private Long fileTableId;
    private List<FileFieldInfo> fileFieldList;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileFieldInfo {
        private Long fieldId;
        private String fieldCnName;
        private String fieldName;
        private Integer fieldStatus;
    }
}
