package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.TableConnectionInfoVO: only the members this service calls.
 */
@Data
public class TableConnectionInfoVO {
    private DataSourceInfoVO dataSourceInfo;
    private String dbName;
    private String schema;
    private String tableName;

    @Data
    public static class DataSourceInfoVO {
        private String dataSourceUrl;
        private String dbType;
        private String password;
        private Integer port;
        private String username;
    }
}
