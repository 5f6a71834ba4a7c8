package com.prirera.data.center.entity.dto.databasestruct;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO: only the members this service calls.
 */
@Data
public class DataSourceDTO {
    private String type;
    private String ipName;
    private Integer port;
    private String dbName;
    private String dbSchema;
    private String user;
    private String password;
}
