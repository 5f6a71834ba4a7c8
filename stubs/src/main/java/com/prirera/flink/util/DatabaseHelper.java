/*
 * Maps column types between MySQL, SQL Server and PostgreSQL and the standard type names, and
 * builds table names. Each parse...TypeToStandard method passes the type through baseType, which
 * lowercases it and strips any length, "unsigned" and "zerofill", so "INT(11) UNSIGNED" matches
 * "int"; any name not listed there, or a null type, gives "String". parseToDatabaseColumnType goes
 * the other way: "sqlserver" and "postgresql" pick their own types, and any other dbType, null
 * included, gets the MySQL ones. A null, zero or negative length gives decimal(18,scale) for
 * Numeric, and for strings nvarchar(max), text or varchar(255). For example, ("String", 20000,
 * null, "mysql") gives longtext, because 20000 is over 16383.
 */
package com.prirera.flink.util;

import java.util.AbstractMap;
import java.util.Locale;

/**
 * Replacement of the maker's library class com.prirera.flink.util.DatabaseHelper: only the members this service calls.
 * Table names and the mapping of MySQL, SQL Server and PostgreSQL column types to the platform's standard types
 * (String, Int, Long, Numeric, Float, Double, DateTime, Binary, Guid) and back.
 */
public class DatabaseHelper {

    private static final int DEFAULT_STRING_LENGTH = 255;

    private static final int DEFAULT_NUMERIC_LENGTH = 18;

    /**
     * database.schema.table, leaving out the parts that are empty ("db.table" for MySQL).
     */
    public static String getFullTableName(String database, String schema, String table) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{database, schema, table}) {
            if (part != null && !part.isEmpty()) {
                if (name.length() > 0) {
                    name.append('.');
                }
                name.append(part);
            }
        }
        return name.toString();
    }

    /**
     * The quoted table name for SQL, with the schema in front when there is one.
     */
    public static String getTableNameSqlStr(String schema, String table, String dbType) {
        String quotedTable = quote(table, dbType);
        if (schema == null || schema.isEmpty()) {
            return quotedTable;
        }
        return quote(schema, dbType) + "." + quotedTable;
    }

    public static String parseMysqlTypeToStandard(String type) {
        switch (baseType(type)) {
            case "tinyint":
            case "smallint":
            case "mediumint":
            case "int":
            case "integer":
            case "bit":
            case "bool":
            case "boolean":
                return "Int";
            case "bigint":
                return "Long";
            case "decimal":
            case "numeric":
                return "Numeric";
            case "float":
                return "Float";
            case "double":
            case "real":
                return "Double";
            case "date":
            case "datetime":
            case "timestamp":
            case "time":
            case "year":
                return "DateTime";
            case "binary":
            case "varbinary":
            case "tinyblob":
            case "blob":
            case "mediumblob":
            case "longblob":
                return "Binary";
            default:
                return "String";
        }
    }

    public static String parseSqlServerTypeToStandard(String type) {
        switch (baseType(type)) {
            case "tinyint":
            case "smallint":
            case "int":
            case "bit":
                return "Int";
            case "bigint":
                return "Long";
            case "decimal":
            case "numeric":
            case "money":
            case "smallmoney":
                return "Numeric";
            case "real":
                return "Float";
            case "float":
                return "Double";
            case "date":
            case "datetime":
            case "datetime2":
            case "smalldatetime":
            case "datetimeoffset":
            case "time":
                return "DateTime";
            case "binary":
            case "varbinary":
            case "image":
                return "Binary";
            case "uniqueidentifier":
                return "Guid";
            default:
                return "String";
        }
    }

    public static String parsePostgreSqlTypeToStandard(String type) {
        switch (baseType(type)) {
            case "int2":
            case "int4":
            case "smallint":
            case "integer":
            case "int":
            case "serial":
            case "smallserial":
            case "serial2":
            case "serial4":
            case "bool":
            case "boolean":
                return "Int";
            case "int8":
            case "bigint":
            case "bigserial":
            case "serial8":
                return "Long";
            case "numeric":
            case "decimal":
            case "money":
                return "Numeric";
            case "float4":
            case "real":
                return "Float";
            case "float8":
            case "double precision":
                return "Double";
            case "date":
            case "timestamp":
            case "timestamptz":
            case "timestamp without time zone":
            case "timestamp with time zone":
            case "time":
            case "timetz":
            case "time without time zone":
            case "time with time zone":
                return "DateTime";
            case "bytea":
                return "Binary";
            case "uuid":
                return "Guid";
            default:
                return "String";
        }
    }

    /**
     * The column type of a standard type in the target database. The key is the bare type name, the value the
     * full type with length and scale, e.g. ("varchar", "varchar(50)").
     */
    public static AbstractMap.SimpleEntry<String, String> parseToDatabaseColumnType(String standardType, Integer length, Integer scale, String dbType) {
        String type;
        String full;
        boolean noLength = length == null || length <= 0;
        int numericLength = noLength ? DEFAULT_NUMERIC_LENGTH : length;
        int numericScale = scale == null || scale < 0 ? 0 : scale;
        String std = standardType == null ? "String" : standardType;
        if ("sqlserver".equals(dbType)) {
            switch (std) {
                case "Int": type = "int"; full = type; break;
                case "Long": type = "bigint"; full = type; break;
                case "Numeric": type = "decimal"; full = type + "(" + numericLength + "," + numericScale + ")"; break;
                case "Float": type = "real"; full = type; break;
                case "Double": type = "float"; full = type; break;
                case "DateTime": type = "datetime2"; full = type; break;
                case "Binary": type = "varbinary"; full = type + "(max)"; break;
                case "Guid": type = "varchar"; full = type + "(36)"; break;
                default:
                    type = "nvarchar";
                    full = noLength || length > 4000 ? type + "(max)" : type + "(" + length + ")";
            }
        } else if ("postgresql".equals(dbType)) {
            switch (std) {
                case "Int": type = "int4"; full = type; break;
                case "Long": type = "int8"; full = type; break;
                case "Numeric": type = "numeric"; full = type + "(" + numericLength + "," + numericScale + ")"; break;
                case "Float": type = "float4"; full = type; break;
                case "Double": type = "float8"; full = type; break;
                case "DateTime": type = "timestamp"; full = type; break;
                case "Binary": type = "bytea"; full = type; break;
                case "Guid": type = "varchar"; full = type + "(36)"; break;
                default:
                    type = noLength ? "text" : "varchar";
                    full = noLength ? type : type + "(" + length + ")";
            }
        } else {
            switch (std) {
                case "Int": type = "int"; full = type; break;
                case "Long": type = "bigint"; full = type; break;
                case "Numeric": type = "decimal"; full = type + "(" + numericLength + "," + numericScale + ")"; break;
                case "Float": type = "float"; full = type; break;
                case "Double": type = "double"; full = type; break;
                case "DateTime": type = "datetime"; full = type; break;
                case "Binary": type = "longblob"; full = type; break;
                case "Guid": type = "varchar"; full = type + "(36)"; break;
                default:
                    if (!noLength && length > 16383) {
                        type = "longtext";
                        full = type;
                    } else {
                        type = "varchar";
                        full = type + "(" + (noLength ? DEFAULT_STRING_LENGTH : length) + ")";
                    }
            }
        }
        return new AbstractMap.SimpleEntry<>(type, full);
    }

    /**
     * "varchar(20)", "INT UNSIGNED" and "numeric(10, 2)" become "varchar", "int" and "numeric".
     */
    private static String baseType(String type) {
        if (type == null) {
            return "";
        }
        String base = type.toLowerCase(Locale.ROOT);
        int bracket = base.indexOf('(');
        if (bracket >= 0) {
            base = base.substring(0, bracket);
        }
        return base.replace(" unsigned", "").replace(" zerofill", "").trim();
    }

    private static String quote(String name, String dbType) {
        if ("sqlserver".equals(dbType)) {
            return "[" + name + "]";
        }
        if ("postgresql".equals(dbType)) {
            return "\"" + name + "\"";
        }
        return "`" + name + "`";
    }
}
