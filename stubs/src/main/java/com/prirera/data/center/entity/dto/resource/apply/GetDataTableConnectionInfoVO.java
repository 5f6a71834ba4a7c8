package com.prirera.data.center.entity.dto.resource.apply;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.apply.GetDataTableConnectionInfoVO: only the members this service calls.
 */
@Data
public class GetDataTableConnectionInfoVO {
    private String tableName;
    private String dbName;
    private DataSourceInfo dataSourceInfo;

    @Data
    public static class DataSourceInfo {
        private String dbType;
        private String dataSourceUrl;
        private Integer port;
        private String dbSchema;
        private String username;
        private String password;
    }
}
