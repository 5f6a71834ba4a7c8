package com.prirera.data.center.entity.dto.resource.apply;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO: only the members this service calls.
 */
@Data
public class GetFileTableInfoVO {
    private FileTableInfo fileTableInfo;
    private List<FieldInfo> fieldList;

    @Data
    public static class FileTableInfo {
        private String fileTableId;
        private String fileTableName;
        private String fileTableCnName;
        private String dataSourceId;
        private String fileRootPath;
    }

    @Data
    public static class FieldInfo {
        private String fieldId;
        private String fileTableId;
        private String fieldName;
        private String fieldCnName;
        private String fieldType;
        private Integer fieldLength;
        private Integer fieldScale;
        private Integer fieldOrder;
        private Integer isPrimaryKey;
        private Integer isRequired;
        private Integer isSystem;
    }
}
