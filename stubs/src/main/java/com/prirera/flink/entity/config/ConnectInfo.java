package com.prirera.flink.entity.config;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.config.ConnectInfo: only the members this service calls.
 * A database connection: type is mysql, sqlserver or postgresql.
 */
@Data
public class ConnectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private String host;

    private Integer port;

    private String username;

    private String password;

    private String database;

    private String schema;
}
