/*
 * Translates column type names between MySQL and SQL Server using two maps that the constructor
 * fills. A caller passes a bare type name and gets the other engine's type name, or null when the
 * type is not listed.
 */
package com.prirera.data.resource.service.datasync.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * 比对数据表类型转换工具
 */
public class FieldMappingTool {

    // 该Map默认 可从MySQL 转换为 sqlServer
    private Map<String, String> mysqlToSqlServerMap;
    // 该Map默认 可从SqlServer转换为 MySQL
    private Map<String, String> sqlServerToMysqlMap;
    private Map<String, String> pgsqlToMysqlMap = new HashMap<String, String>();
    private Map<String, String> mysqlToPgsqlMap = new HashMap<String, String>();
    private Map<String, String> pgsqlToSqlServerMap = new HashMap<String, String>();
    private Map<String, String> sqlServerToPgsqlMap = new HashMap<String, String>();

    private Map<String, String> pgsqlConvertMap = new HashMap<String, String>();

    /**
     * Both lookup maps must be built here, because the getters read them without any null check.
     */
    public FieldMappingTool() {
        buildMysqlToSqlServerMap();
        buildSqlServerToMysqlMap();
    }

    /**
     * Keys are MySQL type names in lower case and values are SQL Server type names; several MySQL
     * types share one target, e.g. text, mediumtext and longtext all become nvarchar.
     */
    private void buildMysqlToSqlServerMap() {
        mysqlToSqlServerMap = new HashMap<String, String>();
        mysqlToSqlServerMap.put("smallint", "smallint");
        mysqlToSqlServerMap.put("tinyint", "smallint");
        mysqlToSqlServerMap.put("mediumint", "int");
        mysqlToSqlServerMap.put("int", "int");
        mysqlToSqlServerMap.put("bigint", "bigint");
        mysqlToSqlServerMap.put("decimal", "decimal");
        mysqlToSqlServerMap.put("float", "float");
        // This second put replaces the float entry above, so getSqlServerField("float") returns
        // "float(24)".
        mysqlToSqlServerMap.put("float", "float(24)");
        mysqlToSqlServerMap.put("double", "float(53)");
        mysqlToSqlServerMap.put("char", "nchar");
        mysqlToSqlServerMap.put("varchar", "nvarchar");
        mysqlToSqlServerMap.put("tinytext", "nvarchar");
        mysqlToSqlServerMap.put("text", "nvarchar");
        mysqlToSqlServerMap.put("mediumtext", "nvarchar");
        mysqlToSqlServerMap.put("longtext", "nvarchar");
        mysqlToSqlServerMap.put("binary", "binary");
        mysqlToSqlServerMap.put("varbinary", "varbinary");
        mysqlToSqlServerMap.put("blob", "varbinary");
        mysqlToSqlServerMap.put("mediumblob", "varbinary");
        mysqlToSqlServerMap.put("longblob", "varbinary");
        mysqlToSqlServerMap.put("datetime", "datetime2");
        mysqlToSqlServerMap.put("date", "date");
        mysqlToSqlServerMap.put("time", "time");
        mysqlToSqlServerMap.put("smalldatetime", "smalldatetime");
        mysqlToSqlServerMap.put("year", "smallint");
    }


    private static final String BIGINT = "bigint";
    private static final String TEXT = "text";
    private static final String SMALLINT = "smallint";
    private static final String INT = "int";
    private static final String FLOAT = "float";
    private static final String DATE = "date";
    private static final String TIME = "time";
    private static final String NVARCHAR = "nvarchar";
    private static final String VARBINARY = "varbinary";

    /**
     * 构建 从SqlServer 转化为 MySQL的映射关系
     */
    private void buildSqlServerToMysqlMap() {
        // Several SQL Server types collapse onto one MySQL type, so a round trip can change the
        // type: datetime2 becomes datetime here, and datetime becomes datetime2 in the other map.
        sqlServerToMysqlMap = new HashMap<>();
        sqlServerToMysqlMap.put("bigint", "bigint");
        sqlServerToMysqlMap.put("binary", "binary");
        sqlServerToMysqlMap.put("bit", "tinyint");
        sqlServerToMysqlMap.put("char", "char");
        sqlServerToMysqlMap.put("date", "date");
        sqlServerToMysqlMap.put("datetime", "datetime");
        sqlServerToMysqlMap.put("datetime2", "datetime");
        sqlServerToMysqlMap.put("datetimeoffset", "datetime");
        sqlServerToMysqlMap.put("decimal", "decimal");
        sqlServerToMysqlMap.put("float", "float");
        sqlServerToMysqlMap.put("int", "int");
        sqlServerToMysqlMap.put("nchar", "char");
        sqlServerToMysqlMap.put("ntext", "text");
        sqlServerToMysqlMap.put("numeric", "decimal");
        sqlServerToMysqlMap.put("nvarchar", "varchar");
        sqlServerToMysqlMap.put("real", "float");
        sqlServerToMysqlMap.put("smallint", "smallint");
        sqlServerToMysqlMap.put("smallmoney", "float");
        sqlServerToMysqlMap.put("text", "text");
        sqlServerToMysqlMap.put("time", "time");
        // In SQL Server, timestamp is a row-version value and not a date, which is why it maps to
        // binary.
        sqlServerToMysqlMap.put("timestamp", "binary");
        sqlServerToMysqlMap.put("uniqueidentifier", "varchar");
        sqlServerToMysqlMap.put("varbinary", "varbinary");
        sqlServerToMysqlMap.put("varchar", "varchar");
        sqlServerToMysqlMap.put("xml", "text");
    }

    /**
     * 输入MySQL字段类型，输出sqlServer字段类型
     *
     * @param mysqlField MySQL 字段类型
     * @return sqlServer字段类型
     */
    public String getSqlServerField(String mysqlField) {
        // This is an exact HashMap lookup: "varchar" gives "nvarchar", while "VARCHAR" or
        // "varchar(255)" gives null.
        return mysqlToSqlServerMap.get(mysqlField);
    }

    /**
     * 输入SqlServer字段类型，输出MySQL字段类型
     *
     * @param sqlServerField sqlServer 字段类型
     * @return MySQL字段类型
     */
    public String getMysqlField(String sqlServerField) {
        // Same exact lookup in the other direction, e.g. "bit" gives "tinyint" and an unlisted
        // type gives null.
        return sqlServerToMysqlMap.get(sqlServerField);
    }
}
