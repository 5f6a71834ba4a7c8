package com.prirera.data.center.entity.vo.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO: only the members this service calls.
 */
@Data
public class MetadataTypeVO {
    private String dataTypeName;
    private String dm8DbMapping;
    private String dm8DbType;
    private String kingBaseDbMapping;
    private String kingBaseDbType;
    private String mysqlDbMapping;
    private String mysqlDbType;
    private String oracleDbMapping;
    private String oracleDbType;
    private String pgsqlDbMapping;
    private String pgsqlDbType;
    private String sqlDbMapping;
    private String sqlDbType;
}
