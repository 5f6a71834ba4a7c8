package com.prirera.data.center.entity.vo.resource.datasource;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO: only the members this service calls.
 */
@Data
public class DataSourceVO {
    private String dbName;
    private String dbSchema;
    private Long id;
    private String ipName;
    private Integer isDelete;
    private String name;
    private String password;
    private Integer port;
    private String type;
    private String user;
}
