package standin.apply;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.service.encrypt.EncryptManagerFactory;
import com.prirera.dcbase.dcconst.DCConst;
import standin.Seed;

/**
 * Stand-in helper of the apply and indicator stand-ins: plain JDBC on the business data sources of the seed (section
 * "standard" of standin/seed.json, found by id; type "mysql" is the local MariaDB, "postgresql" the local
 * PostgreSQL). It creates a seeded table when it is missing and fills it with its seeded rows while it is empty, runs
 * queries, counts rows, measures table sizes and reads column definitions.
 * <p>
 * A column is {name, dataType (the standard type names String, Text, Int, Long, Float, Numeric, Date, DateTime,
 * Guid), dataLength, dataScale, isPrimaryKey}; a row is column name -> value (times as "yyyy-MM-dd HH:mm:ss").
 */
public final class BusinessTables {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private BusinessTables() {
    }

    /** The seeded data source of that id (a copy), null when there is none. */
    public static JSONObject dataSource(Long id) {
        JSONObject standard = Seed.section("standard");
        synchronized (standard) {
            JSONArray dataSources = standard.getJSONArray("dataSources");
            for (int i = 0; dataSources != null && i < dataSources.size(); i++) {
                JSONObject dataSource = dataSources.getJSONObject(i);
                if (id != null && id.equals(dataSource.getLong("id"))) {
                    return (JSONObject) dataSource.clone();
                }
            }
        }
        return null;
    }

    public static boolean isMysql(JSONObject dataSource) {
        return "mysql".equalsIgnoreCase(dataSource.getString("type"));
    }

    /** A connection to the database of the data source (a MariaDB database is created when missing). */
    public static Connection connect(JSONObject dataSource) throws SQLException {
        String password = dataSource.getString("password");
        if (password != null && !password.isEmpty()) {
            // kept encrypted, as the standard service keeps it
            password = EncryptManagerFactory.getEncrypt("SM2").decrypt(password, DCConst.GroupKeyType.DATACENTER);
        }
        String server = dataSource.getString("ipName") + ":" + dataSource.getInteger("port");
        String user = dataSource.getString("user");
        if (isMysql(dataSource)) {
            try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + server + "/", user, password);
                 Statement statement = connection.createStatement()) {
                statement.execute("CREATE DATABASE IF NOT EXISTS `" + dataSource.getString("dbName").replace("`", "``")
                        + "` DEFAULT CHARACTER SET utf8mb4");
            }
            return DriverManager.getConnection("jdbc:mariadb://" + server + "/" + dataSource.getString("dbName"), user, password);
        }
        if ("postgresql".equalsIgnoreCase(dataSource.getString("type"))) {
            String schema = dataSource.getString("dbSchema");
            return DriverManager.getConnection("jdbc:postgresql://" + server + "/" + dataSource.getString("dbName")
                    + (schema == null || schema.isEmpty() ? "" : "?currentSchema=" + schema), user, password);
        }
        throw new SQLException("不支持的数据源类型：" + dataSource.getString("type"));
    }

    public static String quote(JSONObject dataSource, String name) {
        return isMysql(dataSource) ? "`" + name.replace("`", "``") + "`" : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The column type of a standard data type in the dialect of the data source. */
    static String columnType(JSONObject dataSource, JSONObject column) {
        boolean mysql = isMysql(dataSource);
        Integer length = column.getInteger("dataLength");
        Integer scale = column.getInteger("dataScale");
        switch (String.valueOf(column.getString("dataType"))) {
            case "Text":
                return mysql ? "longtext" : "text";
            case "Int":
                return mysql ? "int" : "int4";
            case "Long":
                return mysql ? "bigint" : "int8";
            case "Float":
                return mysql ? "double" : "float8";
            case "Numeric":
                return (mysql ? "decimal(" : "numeric(") + (length == null || length <= 0 ? 18 : length) + ","
                        + (scale == null ? 0 : scale) + ")";
            case "Date":
                return "date";
            case "DateTime":
                return mysql ? "datetime" : "timestamp";
            case "Guid":
                return mysql ? "char(36)" : "varchar(36)";
            default:
                // long texts as text in MariaDB, whose rows hold at most 64 KB of varchar
                return mysql && length != null && length > 1000 ? "text" : "varchar(" + (length == null || length <= 0 ? 255 : length) + ")";
        }
    }

    /** Whether the table exists in the database (and schema) of the data source. */
    public static boolean exists(Connection connection, JSONObject dataSource, String table) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet tables = isMysql(dataSource)
                ? metaData.getTables(dataSource.getString("dbName"), null, table, null)
                : metaData.getTables(null, dataSource.getString("dbSchema"), table, null)) {
            return tables.next();
        }
    }

    /**
     * Creates the table from its columns when it is missing, and inserts the rows when it is empty.
     */
    public static void ensureTable(JSONObject dataSource, String table, List<JSONObject> columns, List<JSONObject> rows) throws SQLException {
        try (Connection connection = connect(dataSource)) {
            if (!exists(connection, dataSource, table)) {
                StringJoiner definitions = new StringJoiner(", ");
                List<String> keys = new ArrayList<>();
                for (JSONObject column : columns) {
                    definitions.add(quote(dataSource, column.getString("name")) + " " + columnType(dataSource, column));
                    if (Integer.valueOf(1).equals(column.getInteger("isPrimaryKey"))) {
                        keys.add(quote(dataSource, column.getString("name")));
                    }
                }
                if (!keys.isEmpty()) {
                    definitions.add("PRIMARY KEY (" + String.join(", ", keys) + ")");
                }
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE " + quote(dataSource, table) + " (" + definitions + ")");
                }
            }
            if (rows == null || rows.isEmpty() || count(connection, dataSource, table, null) > 0) {
                return;
            }
            StringJoiner names = new StringJoiner(", ");
            StringJoiner marks = new StringJoiner(", ");
            for (JSONObject column : columns) {
                names.add(quote(dataSource, column.getString("name")));
                marks.add("?");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + quote(dataSource, table)
                    + " (" + names + ") VALUES (" + marks + ")")) {
                for (JSONObject row : rows) {
                    for (int i = 0; i < columns.size(); i++) {
                        insert.setObject(i + 1, value(columns.get(i), row.get(columns.get(i).getString("name"))));
                    }
                    insert.addBatch();
                }
                insert.executeBatch();
            }
        }
    }

    /** A seeded value as the Java type of its column. */
    private static Object value(JSONObject column, Object value) {
        if (value == null || value.toString().isEmpty() && !"String".equals(column.getString("dataType"))) {
            return null;
        }
        String text = value.toString();
        switch (String.valueOf(column.getString("dataType"))) {
            case "Int":
                return new BigDecimal(text).intValue();
            case "Long":
                return new BigDecimal(text).longValue();
            case "Float":
                return Double.valueOf(text);
            case "Numeric":
                return new BigDecimal(text);
            case "Date":
                return java.sql.Date.valueOf(text.length() > 10 ? text.substring(0, 10) : text);
            case "DateTime":
                return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
            default:
                return text;
        }
    }

    /** The rows of a query: column label -> value, times as "yyyy-MM-dd HH:mm:ss" and dates as "yyyy-MM-dd". */
    public static List<Map<String, Object>> query(JSONObject dataSource, String sql, Object... parameters) throws SQLException {
        try (Connection connection = connect(dataSource)) {
            return query(connection, sql, parameters);
        }
    }

    static List<Map<String, Object>> query(Connection connection, String sql, Object... parameters) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.put(metaData.getColumnLabel(i), plain(resultSet.getObject(i)));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Object plain(Object value) {
        if (value instanceof Timestamp) {
            return new SimpleDateFormat(TIME_FORMAT).format((Timestamp) value);
        }
        if (value instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) value).toString().substring(0, 19);
        }
        if (value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof java.time.LocalDate
                || value instanceof java.sql.Clob || value instanceof java.sql.Array
                || value != null && value.getClass().getName().startsWith("org.postgresql")) {
            return value.toString();
        }
        return value;
    }

    /** The number of rows of the table that pass the condition (none when null), with its parameters. */
    public static long count(JSONObject dataSource, String table, String condition, Object... parameters) throws SQLException {
        try (Connection connection = connect(dataSource)) {
            return count(connection, dataSource, table, condition, parameters);
        }
    }

    static long count(Connection connection, JSONObject dataSource, String table, String condition, Object... parameters) throws SQLException {
        List<Map<String, Object>> rows = query(connection, "SELECT COUNT(*) AS total FROM " + quote(dataSource, table)
                + (condition == null ? "" : " WHERE " + condition), parameters);
        return ((Number) rows.get(0).values().iterator().next()).longValue();
    }

    /** The disk space of the table (data and indexes) in bytes. */
    public static long size(JSONObject dataSource, String table) throws SQLException {
        try (Connection connection = connect(dataSource)) {
            List<Map<String, Object>> rows = isMysql(dataSource)
                    ? query(connection, "SELECT COALESCE(data_length, 0) + COALESCE(index_length, 0) FROM information_schema.tables "
                    + "WHERE table_schema = ? AND table_name = ?", dataSource.getString("dbName"), table)
                    : query(connection, "SELECT pg_total_relation_size(c.oid) FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
                    + "WHERE n.nspname = ? AND c.relname = ?", dataSource.getString("dbSchema"), table);
            return rows.isEmpty() ? 0 : ((Number) rows.get(0).values().iterator().next()).longValue();
        }
    }

    /**
     * The columns of the table in their order, empty when the table is missing: {name, remarks, dataType (the standard
     * type name), dataLength, dataScale, isRequired, isPrimaryKey, order}.
     */
    public static List<JSONObject> columns(JSONObject dataSource, String table) throws SQLException {
        List<JSONObject> columns = new ArrayList<>();
        try (Connection connection = connect(dataSource)) {
            DatabaseMetaData metaData = connection.getMetaData();
            String catalog = isMysql(dataSource) ? dataSource.getString("dbName") : null;
            String schema = isMysql(dataSource) ? null : dataSource.getString("dbSchema");
            List<String> keys = new ArrayList<>();
            try (ResultSet primaryKeys = metaData.getPrimaryKeys(catalog, schema, table)) {
                while (primaryKeys.next()) {
                    keys.add(primaryKeys.getString("COLUMN_NAME"));
                }
            }
            try (ResultSet resultSet = metaData.getColumns(catalog, schema, table, null)) {
                while (resultSet.next()) {
                    JSONObject column = new JSONObject(true);
                    String dataType = dataType(resultSet.getInt("DATA_TYPE"), resultSet.getString("TYPE_NAME"));
                    column.put("name", resultSet.getString("COLUMN_NAME"));
                    column.put("remarks", resultSet.getString("REMARKS"));
                    column.put("dataType", dataType);
                    column.put("dataLength", "String".equals(dataType) || "Numeric".equals(dataType) || "Guid".equals(dataType)
                            ? resultSet.getInt("COLUMN_SIZE") : 0);
                    column.put("dataScale", "Numeric".equals(dataType) ? resultSet.getInt("DECIMAL_DIGITS") : 0);
                    column.put("isRequired", resultSet.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? 1 : 0);
                    column.put("isPrimaryKey", keys.contains(resultSet.getString("COLUMN_NAME")) ? 1 : 0);
                    column.put("order", resultSet.getInt("ORDINAL_POSITION"));
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    /** The standard type name of a JDBC column type. */
    static String dataType(int jdbcType, String typeName) {
        switch (jdbcType) {
            case Types.CHAR:
            case Types.NCHAR:
                return "uuid".equalsIgnoreCase(typeName) ? "Guid" : "String";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return "text".equalsIgnoreCase(typeName) ? "Text" : "String";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return "Text";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIT:
                return "Int";
            case Types.BIGINT:
                return "Long";
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return "Float";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "Numeric";
            case Types.DATE:
                return "Date";
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DateTime";
            case Types.OTHER:
                return "uuid".equalsIgnoreCase(typeName) ? "Guid" : "Text";
            default:
                return "Text";
        }
    }

    /** The LZDP field type of a standard type name: 1 text, 2 number, 3 time. */
    public static Integer lzdpFieldType(String dataType) {
        switch (String.valueOf(dataType)) {
            case "Int":
            case "Long":
            case "Float":
            case "Numeric":
                return 2;
            case "Date":
            case "DateTime":
                return 3;
            default:
                return 1;
        }
    }
}
