package com.prirera.dcbase.databasestruct;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.service.encrypt.EncryptManagerFactory;
import com.prirera.core.service.query.impl.QueryImpl;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBTableDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.dcbase.database.SessionFactoryManager;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * Replacement of the maker's library class com.prirera.dcbase.databasestruct.DataStructProvider: only the members this service calls.
 * <p>
 * Reads and changes one database over JDBC: a business data source (from a DataSourceDTO) or a platform's own database.
 * MySQL/MariaDB ("mysql") and PostgreSQL ("postgresql") are served; getDataBaseProvider answers the other types
 * (sqlserver, oracle, dm, kingbase) with an error result. Every call works on the database of currentDataSource as it
 * is then (callers switch dbName and dbSchema of a provider): on MySQL the database dbName, on PostgreSQL the schema
 * dbSchema ("public" when empty) of the database dbName ("postgres" when empty), which is also the search path of the
 * callers' own SQL.
 * <p>
 * Names handed in are quoted for the database; values go as JDBC parameters, "#{name}" placeholders of the callers' SQL
 * taking the value of that key; where, order and set fragments built by the callers are pasted as given. Failures:
 * DDL and existence checks log and answer false, selectOneQuery/execCountSql/execCustomSql/execRawCommonQuery null,
 * the insert and update calls an error result; the other reads (counts, data checks, structure, rows) throw an
 * IllegalStateException.
 */
public class DataStructProvider {

    private static final String MYSQL = "mysql";

    private static final String POSTGRESQL = "postgresql";

    private static final int SQL_ERROR = -1;

    private static final Pattern PARAMETER = Pattern.compile("#\\{\\s*([^},\\s]+)[^}]*}");

    private static final Pattern URL_HOST = Pattern.compile("//([^:/?]+)(?::(\\d+))?");

    private static final Set<String> LENGTH_TYPES = new HashSet<>(Arrays.asList(
            "varchar", "char", "nvarchar", "nchar", "varbinary", "binary", "character varying", "character"));

    /** On MySQL/MariaDB a longer varchar is stored with 3-byte characters (utf8mb3), to stay within the row size limit. */
    private static final int MYSQL_LONG_VARCHAR = 1000;

    private static final Set<String> PRECISION_TYPES = new HashSet<>(Arrays.asList("decimal", "numeric"));

    private static final Set<String> TIME_TYPES = new HashSet<>(Arrays.asList(
            "datetime", "timestamp", "time", "datetime2", "timestamptz"));

    /** One connection pool per business database (URL, user and password). */
    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    /** The housekeeping thread shared by the pools. */
    private static final ScheduledThreadPoolExecutor HOUSEKEEPER = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "dsp-pool-housekeeper");
        thread.setDaemon(true);
        return thread;
    });

    static {
        HOUSEKEEPER.setRemoveOnCancelPolicy(true);
    }

    /**
     * The database the provider works on; callers read its type, dbName and dbSchema, and switch dbName and dbSchema.
     */
    public DataSourceDTO currentDataSource;

    /** The platform's own pool, or null for a business data source. */
    private final DataSource platformDataSource;

    private DataStructProvider(DataSourceDTO currentDataSource, DataSource platformDataSource) {
        this.currentDataSource = currentDataSource;
        this.platformDataSource = platformDataSource;
    }

    /**
     * The provider of a data source whose password may be encrypted (it is decrypted when it is a cipher text of the
     * data-center key, otherwise taken as it is). Code 0 and the provider, or an error code and message when the type
     * is not served or the database can not be reached.
     */
    public static ResultEntity<DataStructProvider> getDataBaseProvider(DataSourceDTO dataSource) {
        return getDataBaseProvider(dataSource, true, false);
    }

    /**
     * As {@link #getDataBaseProvider(DataSourceDTO)}; with decryptPassword false the password is plain text.
     */
    public static ResultEntity<DataStructProvider> getDataBaseProvider(DataSourceDTO dataSource, boolean decryptPassword) {
        return getDataBaseProvider(dataSource, decryptPassword, false);
    }

    /**
     * As {@link #getDataBaseProvider(DataSourceDTO, boolean)}. The last flag (false at every call) changes nothing
     * here.
     */
    public static ResultEntity<DataStructProvider> getDataBaseProvider(DataSourceDTO dataSource, boolean decryptPassword,
                                                                       boolean unused) {
        if (dataSource == null || dataSource.getType() == null) {
            return ResultEntity.errorMessage(SQL_ERROR, "数据源为空");
        }
        if (!MYSQL.equalsIgnoreCase(dataSource.getType()) && !POSTGRESQL.equalsIgnoreCase(dataSource.getType())) {
            return ResultEntity.errorMessage(SQL_ERROR, "不支持的数据库类型【" + dataSource.getType() + "】");
        }
        DataSourceDTO current = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, current);
        if (decryptPassword && StringUtils.hasText(current.getPassword())) {
            try {
                current.setPassword(EncryptManagerFactory.getEncrypt("SM2")
                        .decrypt(current.getPassword(), DCConst.GroupKeyType.DATACENTER));
            } catch (Exception e) {
                // not a cipher text: a plain password
            }
        }
        DataStructProvider provider = new DataStructProvider(current, null);
        try (Connection ignored = provider.connection()) {
            return ResultEntity.successMessage(provider);
        } catch (Exception e) {
            LogHelper.error("无法连接数据库【" + current.getType() + " " + current.getIpName() + ":" + current.getPort()
                    + "/" + current.getDbName() + "】", e.getMessage());
            return ResultEntity.errorMessage(StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getCode(),
                    StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getMessage() + "：" + e.getMessage());
        }
    }

    /**
     * The provider of a platform's own database (Collection, Manage, Apply, Standard, Statistics), on the pool of
     * SessionFactoryManager.
     */
    public static ResultEntity<DataStructProvider> getDataBaseProvider(String platCode) {
        try {
            DataSource dataSource = SessionFactoryManager.getSessionFactory(platCode).getConfiguration()
                    .getEnvironment().getDataSource();
            DataSourceDTO current = new DataSourceDTO();
            try (Connection connection = dataSource.getConnection()) {
                DatabaseMetaData metaData = connection.getMetaData();
                String url = metaData.getURL();
                boolean pg = url.startsWith("jdbc:postgresql:");
                current.setType(pg ? POSTGRESQL : MYSQL);
                Matcher host = URL_HOST.matcher(url);
                if (host.find()) {
                    current.setIpName(host.group(1));
                    current.setPort(host.group(2) != null ? Integer.valueOf(host.group(2)) : pg ? 5432 : 3306);
                }
                current.setDbName(connection.getCatalog());
                current.setUser(metaData.getUserName());
                if (pg) {
                    current.setDbSchema(connection.getSchema());
                }
            }
            return ResultEntity.successMessage(new DataStructProvider(current, dataSource));
        } catch (Exception e) {
            LogHelper.error("无法连接平台数据库【" + platCode + "】", e.getMessage());
            return ResultEntity.errorMessage(StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getCode(),
                    StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getMessage() + "：" + e.getMessage());
        }
    }

    /**
     * The database type of currentDataSource ("mysql", "postgresql").
     */
    public String getDbType() {
        return currentDataSource.getType();
    }

    // ------------------------------------------------------------------ tables and columns

    /**
     * Whether a table or view of that name is in the current database (schema).
     */
    public boolean isExistsTable(String tableName) {
        return existsCheck("select count(*) from information_schema.tables where table_schema = ? and table_name = ?",
                schema(), tableName);
    }

    /**
     * Whether the table exists; for a view directory (MetadataDirectoryType.VIEW) whether the view exists.
     */
    public boolean isExistsTable(String tableName, Integer directoryType) {
        if (DCConst.MetadataDirectoryType.VIEW.equals(directoryType)) {
            return existsCheck("select count(*) from information_schema.views where table_schema = ? and table_name = ?",
                    schema(), tableName);
        }
        return isExistsTable(tableName);
    }

    /**
     * The number of tables and views of that name in the current database (schema): 0 when there is none.
     */
    public Integer checkTableExists(String tableName) {
        return countOrThrow("select count(*) from information_schema.tables where table_schema = ? and table_name = ?",
                schema(), tableName);
    }

    /**
     * Whether the table has columns, i.e. exists.
     */
    public boolean isExistColumns(String tableName) {
        return existsCheck("select count(*) from information_schema.columns where table_schema = ? and table_name = ?",
                schema(), tableName);
    }

    public boolean isExistsColumn(String tableName, String columnName) {
        return isColumnExists(tableName, columnName);
    }

    public boolean isColumnExists(String tableName, String columnName) {
        return existsCheck("select count(*) from information_schema.columns where table_schema = ? and table_name = ?"
                + " and column_name = ?", schema(), tableName, columnName);
    }

    /**
     * 1 when the column is NOT NULL, 0 when it takes nulls, null when there is no such column.
     */
    public Integer isColumnNotNull(String tableName, String columnName) {
        ColumnInfo column = columnInfo(tableName, columnName);
        return column == null ? null : (column.nullable ? DCConst.FALSE : DCConst.TRUE);
    }

    /**
     * The information_schema.columns row of the column (MySQL keys in upper case, e.g. IS_NULLABLE; PostgreSQL keys
     * in lower case, e.g. is_nullable), or null.
     */
    public Map<String, Object> selectColumnInfo(String tableName, String columnName) {
        List<Map<String, Object>> rows = queryOrThrow("select * from information_schema.columns where table_schema = ?"
                + " and table_name = ? and column_name = ?", Arrays.asList(schema(), tableName, columnName));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The columns of the table in the current database (schema), in their order; only the named one when columnName
     * is given. Empty when there is no such table.
     */
    public List<DBColumnDTO> getEntityDbTableStruct(String tableName, String columnName) {
        return getEntityDbTableStruct(tableName, null, columnName);
    }

    /**
     * The columns of the table in the given database (MySQL) or schema (PostgreSQL; the database name of
     * currentDataSource stands for its current schema); null or empty for the current one.
     */
    public List<DBColumnDTO> getEntityDbTableStruct(String tableName, String schemaName, String columnName) {
        String schema = schemaName;
        if (!StringUtils.hasText(schema) || (isPg() && schema.equals(currentDataSource.getDbName()))) {
            schema = schema();
        }
        String sql = isPg()
                ? "select c.column_name, c.data_type, format_type(a.atttypid, a.atttypmod), c.character_maximum_length,"
                // digits only (integer types count bits there)
                + " case when c.numeric_precision_radix = 10 then c.numeric_precision end, c.numeric_scale, c.datetime_precision, c.is_nullable, col_description(a.attrelid, a.attnum)"
                + " from information_schema.columns c join pg_catalog.pg_namespace n on n.nspname = c.table_schema"
                + " join pg_catalog.pg_class r on r.relnamespace = n.oid and r.relname = c.table_name"
                + " join pg_catalog.pg_attribute a on a.attrelid = r.oid and a.attname = c.column_name"
                + " where c.table_schema = ? and c.table_name = ?"
                : "select column_name, data_type, column_type, character_maximum_length, numeric_precision, numeric_scale,"
                + " datetime_precision, is_nullable, column_comment from information_schema.columns"
                + " where table_schema = ? and table_name = ?";
        List<Object> params = new ArrayList<>(Arrays.asList(schema, tableName));
        if (columnName != null) {
            sql += isPg() ? " and c.column_name = ?" : " and column_name = ?";
            params.add(columnName);
        }
        sql += isPg() ? " order by c.ordinal_position" : " order by ordinal_position";
        Set<String> primaryKey = new HashSet<>(primaryKeyColumns(schema, tableName));
        List<DBColumnDTO> columns = new ArrayList<>();
        for (Object[] values : arraysOrThrow(sql, params.toArray())) {
            DBColumnDTO column = new DBColumnDTO();
            column.setColumnName((String) values[0]);
            column.setDataType((String) values[1]);
            column.setFullColumnType((String) values[2]);
            Object length = values[3] != null ? values[3] : values[4] != null ? values[4] : values[6];
            column.setDataLength(length == null ? null : (int) Math.min(((Number) length).longValue(), Integer.MAX_VALUE));
            column.setScale(values[5] == null ? null : ((Number) values[5]).intValue());
            column.setIsNullAble("YES".equalsIgnoreCase((String) values[7]) ? DCConst.TRUE : DCConst.FALSE);
            column.setDescription((String) values[8]);
            column.setIsPrimaryKey(primaryKey.contains(column.getColumnName()) ? DCConst.TRUE : DCConst.FALSE);
            // the columns of the primary key
            column.setIdentification(column.getIsPrimaryKey());
            columns.add(column);
        }
        return columns;
    }

    /**
     * For "pk": one row {columnName: name} per column of the table's primary key (none without a key).
     */
    public List<Map<String, Object>> getTableConstraintIndexName(String tableName, String constraintType) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if ("pk".equalsIgnoreCase(constraintType)) {
            for (String column : primaryKeyColumns(schema(), tableName)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("columnName", column);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The tables of the current database (schema) whose name contains tableName (all for an empty one); name is
     * "schema.table".
     */
    public List<DBTableDTO> getTablesInDefaultDataBase(String tableName) {
        return listTables(schema(), false, tableName);
    }

    /**
     * The tables (isView 0) or views (isView 1) of the schema (MySQL: database; empty for the current one) whose name
     * contains tableName, sorted by the sort models on the name (sortType 0 descending, otherwise ascending).
     */
    public List<DBTableDTO> getTablesOrViews(Integer isView, String tableName, QueryModelDTO queryModel, String schemaName) {
        List<DBTableDTO> tables = listTables(StringUtils.hasText(schemaName) ? schemaName : schema(),
                DCConst.TRUE.equals(isView), tableName);
        if (queryModel != null && queryModel.getSortModels() != null && !queryModel.getSortModels().isEmpty()) {
            SortModelDTO sort = queryModel.getSortModels().get(0);
            Comparator<DBTableDTO> byName = Comparator.comparing(DBTableDTO::getTableName);
            tables.sort(Integer.valueOf(0).equals(sort.getSortType()) ? byName.reversed() : byName);
        }
        return tables;
    }

    /**
     * The user schemas of the PostgreSQL database the provider is on (dbName names it).
     */
    public List<String> getPgsqlSchemas(String dbName) {
        return stringsOrThrow("select schema_name from information_schema.schemata where schema_name not in"
                + " ('information_schema', 'pg_catalog') and schema_name not like 'pg_toast%' and schema_name not like"
                + " 'pg_temp%' order by schema_name");
    }

    /**
     * The tables of a PostgreSQL schema.
     */
    public List<String> getPgsqlTable(String schemaName) {
        return stringsOrThrow("select table_name from information_schema.tables where table_schema = ?"
                + " and table_type = 'BASE TABLE' order by table_name", schemaName);
    }

    /**
     * The tables of the user schemas of the PostgreSQL database: rows {table_schema, table_name}.
     */
    public List<Map<String, String>> getPgsqlTableAndSchemas() {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, Object> row : queryOrThrow("select table_schema, table_name from information_schema.tables"
                + " where table_type = 'BASE TABLE' and table_schema not in ('information_schema', 'pg_catalog')"
                + " and table_schema not like 'pg_toast%' and table_schema not like 'pg_temp%'"
                + " order by table_schema, table_name", new ArrayList<>())) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("table_schema", (String) row.get("table_schema"));
            item.put("table_name", (String) row.get("table_name"));
            result.add(item);
        }
        return result;
    }

    /**
     * The SQL Server databases with change data capture on. (SQL Server data sources are refused by
     * getDataBaseProvider; the catalog queries of the SQL Server members stay as written for them.)
     */
    public List<String> getSqlServerCdcDataBaseName() {
        return stringsOrThrow("select name from sys.databases where is_cdc_enabled = 1 order by name");
    }

    /**
     * The user databases of the server of that type (the members are asked for "sqlserver").
     */
    public List<String> getDataBaseNameList(String type) {
        return stringsOrThrow("select name from sys.databases where database_id > 4 order by name");
    }

    /**
     * The SQL Server schemas of the database holding tables with change data capture on.
     */
    public List<String> getCdcEnabledSchemas(String dataBaseName) {
        String db = TypeConverter.getTableNameSqlStr(dataBaseName, "sqlserver");
        return stringsOrThrow("select distinct s.name from " + db + ".sys.tables t join " + db + ".sys.schemas s"
                + " on s.schema_id = t.schema_id where t.is_tracked_by_cdc = 1 order by s.name");
    }

    /**
     * The schemas of the database of that type (the members are asked for "sqlserver").
     */
    public List<String> getSchemaNameList(String type, String dataBaseName) {
        String db = TypeConverter.getTableNameSqlStr(dataBaseName, "sqlserver");
        return stringsOrThrow("select name from " + db + ".sys.schemas order by name");
    }

    /**
     * The tables of the SQL Server schema (in the current database) with change data capture on.
     */
    public List<String> getCdcEnabledTables(String schemaName) {
        return stringsOrThrow("select t.name from sys.tables t join sys.schemas s on s.schema_id = t.schema_id"
                + " where s.name = ? and t.is_tracked_by_cdc = 1 order by t.name", schemaName);
    }

    public int getTableDataCount(String tableName) {
        return countOrThrow("select count(*) from " + table(tableName));
    }

    /**
     * The space of the table (data and indexes) in KB, in the given database (MySQL) or schema (PostgreSQL); null
     * when there is no such table.
     */
    public Long getTableDiskSpace(String schemaName, String tableName) {
        String schema = StringUtils.hasText(schemaName) && !(isPg() && schemaName.equals(currentDataSource.getDbName()))
                ? schemaName : schema();
        String sql = isPg()
                ? "select pg_total_relation_size(r.oid) / 1024 from pg_catalog.pg_class r join pg_catalog.pg_namespace n"
                + " on n.oid = r.relnamespace where n.nspname = ? and r.relname = ?"
                : "select (data_length + index_length) div 1024 from information_schema.tables where table_schema = ?"
                + " and table_name = ?";
        List<Object[]> rows = arraysOrThrow(sql, schema, tableName);
        Object size = rows.isEmpty() ? null : rows.get(0)[0];
        return size == null ? null : ((Number) size).longValue();
    }

    /**
     * Whether the table holds a row.
     */
    public boolean isExistData(String tableName) {
        return !queryOrThrow("select 1 from " + table(tableName) + " limit 1", new ArrayList<>()).isEmpty();
    }

    /**
     * Whether a row holds a value in the column; false when there is no such column.
     */
    public boolean isExistDataColumn(String tableName, String columnName) {
        return isColumnExists(tableName, columnName) && !queryOrThrow("select 1 from " + table(tableName) + " where "
                + quote(columnName) + " is not null limit 1", new ArrayList<>()).isEmpty();
    }

    /**
     * Whether a row has no value in the column; false when there is no such column.
     */
    public boolean isExistNullDataColumn(String tableName, String columnName) {
        return isColumnExists(tableName, columnName) && !queryOrThrow("select 1 from " + table(tableName) + " where "
                + quote(columnName) + " is null limit 1", new ArrayList<>()).isEmpty();
    }

    // ------------------------------------------------------------------ DDL

    /**
     * Creates the table: each column of the db type its MetadataTypeVO gives for the database, with length and scale
     * where the type takes them, NOT NULL unless isNull is 1, and the primary key of the columns with isPrimaryKey 1.
     * The schema of the table param is used on PostgreSQL (the current one when empty).
     */
    public Boolean createTable(TableParamDTO table) {
        try {
            execute(createTableSql(table));
            return true;
        } catch (Exception e) {
            LogHelper.error("创建表【" + table.getTableName() + "】失败", e.getMessage());
            return false;
        }
    }

    /**
     * As {@link #createTable(TableParamDTO)}, answering with a result: code 0 and true, or an error code with the
     * database's message and false.
     */
    public ResultEntity<Boolean> createTable(TableParamDTO table, boolean withResult) {
        try {
            execute(createTableSql(table));
            return ResultEntity.successMessage(true);
        } catch (Exception e) {
            LogHelper.error("创建表【" + table.getTableName() + "】失败", e.getMessage());
            return ResultEntity.errorMessage(SQL_ERROR, "创建表【" + table.getTableName() + "】失败：" + e.getMessage(), false);
        }
    }

    public boolean dropTable(String tableName) {
        return ddl("drop table " + table(tableName));
    }

    public boolean renameTableName(String oldTableName, String newTableName) {
        return ddl("alter table " + table(oldTableName) + " rename to " + quote(newTableName));
    }

    /**
     * Adds a column, NOT NULL when isNotNull.
     */
    public boolean createColumn(String tableName, String columnName, String columnType, Integer length, Integer scale,
                                boolean isNotNull) {
        return ddl("alter table " + table(tableName) + " add " + quote(columnName) + " "
                + columnTypeSql(columnType, length, scale) + (isNotNull ? " not null" : " null"));
    }

    /**
     * Adds a column that takes nulls.
     */
    public boolean createColumn(String tableName, String columnName, String columnType, Integer length, Integer scale) {
        return createColumn(tableName, columnName, columnType, length, scale, false);
    }

    /**
     * Adds the column unless the table has it already (then true): NOT NULL when isNullable is 0 or it is to be a
     * key column (isPrimaryKey 1; the key itself is set with setTablePK).
     */
    public boolean addColumn(String tableName, String columnName, String columnType, Integer isPrimaryKey,
                             Integer isNullable, Integer length, Integer scale) {
        if (isColumnExists(tableName, columnName)) {
            return true;
        }
        return createColumn(tableName, columnName, columnType, length, scale,
                DCConst.TRUE.equals(isPrimaryKey) || DCConst.FALSE.equals(isNullable));
    }

    /**
     * Changes the type and nullability (isNullable 1 takes nulls; a key column stays NOT NULL) of the column
     * field.dataItemName; schemaName is the PostgreSQL schema (the current one when empty), on MySQL the database of
     * the provider is used.
     */
    public boolean alterColumn(String schemaName, String tableName, int length, int scale, String columnType,
                               int isNullable, MetadataFieldVO field) {
        String schema = isPg() && StringUtils.hasText(schemaName) && !schemaName.equals(currentDataSource.getDbName())
                ? schemaName : schema();
        boolean nullable = isNullable == 1 && !DCConst.TRUE.equals(field.getIsPrimaryKey());
        return changeColumn(schema, tableName, field.getDataItemName(), field.getDataItemName(),
                columnTypeSql(columnType, length, scale), nullable);
    }

    /**
     * Changes the type and nullability of the column (a key column stays NOT NULL).
     */
    public boolean alterColumn(String tableName, Integer length, Integer scale, String columnType, boolean isNullable,
                               String columnName, boolean isPrimaryKey) {
        return changeColumn(schema(), tableName, columnName, columnName, columnTypeSql(columnType, length, scale),
                isNullable && !isPrimaryKey);
    }

    /**
     * As {@link #alterColumn(String, Integer, Integer, String, boolean, String, boolean)}; the last flag (false at
     * every call) changes nothing here.
     */
    public boolean alterColumn(String tableName, Integer length, Integer scale, String columnType, boolean isNullable,
                               String columnName, boolean isPrimaryKey, boolean unused) {
        return alterColumn(tableName, length, scale, columnType, isNullable, columnName, isPrimaryKey);
    }

    /**
     * Renames the column and changes its type; NOT NULL when isRequired.
     */
    public Boolean alterColumn(String tableName, String oldColumnName, String newColumnName, String columnType,
                               int length, int scale, boolean isRequired) {
        return changeColumn(schema(), tableName, oldColumnName, newColumnName, columnTypeSql(columnType, length, scale),
                !isRequired);
    }

    /**
     * Renames the column and changes its type; its nullability stays.
     */
    public boolean renameField(String oldFieldName, String newFieldName, String columnType, Integer length, int scale,
                               String tableName) {
        ColumnInfo column = columnInfo(tableName, oldFieldName);
        if (column == null) {
            LogHelper.error("表【" + tableName + "】中没有字段【" + oldFieldName + "】");
            return false;
        }
        return changeColumn(schema(), tableName, oldFieldName, newFieldName, columnTypeSql(columnType, length, scale),
                column.nullable);
    }

    /**
     * Drops the column; false when the table has no such column.
     */
    public boolean deleteField(String columnName, String tableName) {
        if (!isColumnExists(tableName, columnName)) {
            return false;
        }
        return ddl("alter table " + table(tableName) + " drop column " + quote(columnName));
    }

    /**
     * Makes the column NOT NULL (on MySQL with the given type, or its own when none is given).
     */
    public boolean setColumnIsNotNull(String tableName, String columnName, String columnType, Integer length, Integer scale) {
        return setNullability(tableName, columnName, StringUtils.hasText(columnType)
                ? columnTypeSql(columnType, length, scale) : null, false);
    }

    /**
     * Makes the column NOT NULL when isRequired is 1, otherwise lets it take nulls; its type stays (fieldType and the
     * last flag change nothing here).
     */
    public boolean setColumnNotNullProperty(Integer isRequired, String tableName, String columnName, String fieldType,
                                            boolean unused) {
        return setNullability(tableName, columnName, null, !DCConst.TRUE.equals(isRequired));
    }

    /**
     * Sets the comment of the column field.dataItemName to the info item name field.infoItemName. The column keeps its
     * type, nullability and default (columnType is not applied).
     */
    public boolean setColumnDescription(MetadataEntityDataItemVO dataItem, MetadataFieldVO field, String schemaName,
                                        String tableName, String columnType) {
        String columnName = StringUtils.hasText(field.getDataItemName()) ? field.getDataItemName() : dataItem.getDataItemName();
        return setComment(schemaName, tableName, columnName, field.getInfoItemName());
    }

    /**
     * Sets the comment of the column to the description. The column keeps its type, nullability and default.
     */
    public boolean setColumnDescription(String fieldName, String fieldType, Integer fieldLength, Integer fieldScale,
                                        String description, String schemaName, String tableName, String columnType,
                                        Integer isPrimaryKey, Integer isRequired) {
        return setComment(schemaName, tableName, fieldName, description);
    }

    /**
     * Makes the comma separated columns the primary key of the table (a different key is dropped first; the same key
     * stays).
     */
    public boolean setTablePK(String tableName, String columnNames) {
        return setTablePKs(tableName, Arrays.stream(columnNames.split(",")).map(String::trim)
                .filter(StringUtils::hasText).collect(Collectors.toList()));
    }

    /**
     * Makes the columns the primary key of the table (a different key is dropped first; the same key stays).
     */
    public boolean setTablePKs(String tableName, List<String> columnNames) {
        try {
            List<String> current = primaryKeyColumns(schema(), tableName);
            if (!current.isEmpty() && lowerCase(current).equals(lowerCase(columnNames))) {
                return true;
            }
            if (!current.isEmpty() && !delTablePK(tableName, null)) {
                return false;
            }
            return ddl("alter table " + table(tableName) + " add primary key ("
                    + columnNames.stream().map(this::quote).collect(Collectors.joining(", ")) + ")");
        } catch (Exception e) {
            LogHelper.error("设置表【" + tableName + "】主键失败", e.getMessage());
            return false;
        }
    }

    /**
     * Drops the primary key of the table (the name given is not needed); true when the table has none.
     */
    public boolean delTablePK(String tableName, String name) {
        try {
            if (!isPg()) {
                return primaryKeyColumns(schema(), tableName).isEmpty()
                        || ddl("alter table " + table(tableName) + " drop primary key");
            }
            List<String> constraints = stringsOrThrow("select c.conname from pg_catalog.pg_constraint c join"
                    + " pg_catalog.pg_class r on r.oid = c.conrelid join pg_catalog.pg_namespace n on n.oid = r.relnamespace"
                    + " where c.contype = 'p' and n.nspname = ? and r.relname = ?", schema(), tableName);
            return constraints.isEmpty()
                    || ddl("alter table " + table(tableName) + " drop constraint " + quote(constraints.get(0)));
        } catch (Exception e) {
            LogHelper.error("删除表【" + tableName + "】主键失败", e.getMessage());
            return false;
        }
    }

    public boolean createIndex(String tableName, String columnName, String indexName) {
        return ddl("create index " + quote(indexName) + " on " + table(tableName) + " (" + quote(columnName) + ")");
    }

    /**
     * Sets the column to the value in every row (whereSql, when given, limits the rows).
     */
    public boolean updateColumnValue(String tableName, String columnName, String value, String whereSql) {
        try {
            update("update " + table(tableName) + " set " + quote(columnName) + " = ?"
                    + (StringUtils.hasText(whereSql) ? " where " + whereSql : ""), Arrays.asList(value));
            return true;
        } catch (SQLException e) {
            LogHelper.error("更新表【" + tableName + "】字段【" + columnName + "】失败", e.getMessage());
            return false;
        }
    }

    /**
     * A DM index step: DM data sources are refused by getDataBaseProvider, so there is nothing to do (false).
     */
    public boolean deleteDmIndex(String schemaName, String tableName) {
        LogHelper.error("deleteDmIndex 仅用于达梦数据库，当前数据库类型【" + getDbType() + "】");
        return false;
    }

    /**
     * A DM index step: DM data sources are refused by getDataBaseProvider, so there is nothing to do (false).
     */
    public boolean setDmColumnIndex(String tableName, String columnName) {
        LogHelper.error("setDmColumnIndex 仅用于达梦数据库，当前数据库类型【" + getDbType() + "】");
        return false;
    }

    /**
     * Drops the PostgreSQL replication slot when it exists; false when it can not be dropped (e.g. in use).
     */
    public boolean pgDropReplicationSlot(String slotName) {
        try {
            query("select pg_drop_replication_slot(slot_name) from pg_catalog.pg_replication_slots where slot_name = ?",
                    Arrays.asList(slotName));
            return true;
        } catch (SQLException e) {
            LogHelper.error("删除复制槽【" + slotName + "】失败", e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------ data

    /**
     * The rows of "select * from table where 1=1" followed by the caller's fragment (" and ...", " order by ...").
     */
    public List<Map<String, Object>> selectData(String tableName, String whereSql) {
        return queryOrThrow("select * from " + table(tableName) + " where 1=1" + (whereSql == null ? "" : " " + whereSql),
                new ArrayList<>());
    }

    /**
     * The first row of the query, or null when it has none or fails.
     */
    public Map<String, Object> selectOneQuery(String sql) {
        try {
            List<Map<String, Object>> rows = query(sql, new ArrayList<>());
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            LogHelper.error("查询失败：" + sql, e.getMessage());
            return null;
        }
    }

    /**
     * Runs the statement: the rows of a query, an empty list for an update.
     */
    public List<Map<String, Object>> execQuery(String sql) {
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    return rows(resultSet);
                }
            }
            return new ArrayList<>();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public List<Map<String, Object>> execCommonQuery(String sql) {
        return queryOrThrow(sql, new ArrayList<>());
    }

    /**
     * The rows of the table of the class, as objects of the class (columns matched to properties ignoring case and
     * underscores), filtered, sorted and paged by the query model. The table is named as the platform tables are:
     * "dc_" + the snake case of the class name without a PO/VO/DTO suffix.
     */
    public <T> List<T> execCommonQuery(DCQueryModelDTO queryModel, Class<T> tClass) {
        ResultEntity<String> where = new QueryImpl().getWhereSqlStr(queryModel, getDbType(), true, true);
        if (!Integer.valueOf(0).equals(where.getCode())) {
            throw new IllegalStateException(where.getMsg());
        }
        String name = tClass.getSimpleName().replaceAll("(PO|VO|DTO)$", "");
        String tableName = "dc_" + name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        String sql = "select * from " + table(tableName) + (queryModel.getFilterModel() != null ? " where" : "") + where.getObj();
        return queryOrThrow(sql, new ArrayList<>()).stream().map(row -> new JSONObject(row).toJavaObject(tClass))
                .collect(Collectors.toList());
    }

    /**
     * The rows of the query, or null when it fails.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Map> execRawCommonQuery(String sql) {
        try {
            return (List) query(sql, new ArrayList<>());
        } catch (SQLException e) {
            LogHelper.error("查询失败：" + sql, e.getMessage());
            return null;
        }
    }

    /**
     * The number the query (e.g. "select count(1) ... where a = #{a}") gives, or null when it fails.
     */
    public Integer execCountSql(String sql, Map<String, Object> param) {
        try {
            List<Object> values = new ArrayList<>();
            List<Map<String, Object>> rows = query(bind(sql, param, values), values);
            Object value = rows.isEmpty() ? null : rows.get(0).values().iterator().next();
            return value == null ? null : ((Number) value).intValue();
        } catch (SQLException e) {
            LogHelper.error("统计失败：" + sql, e.getMessage());
            return null;
        }
    }

    /**
     * Runs the statement with its "#{name}" placeholders bound to the values of the map: the number of rows changed,
     * or null when it fails.
     */
    public Integer execCustomSql(String sql, Map<String, Object> param) {
        try {
            List<Object> values = new ArrayList<>();
            return update(bind(sql, param, values), values);
        } catch (SQLException e) {
            LogHelper.error("执行失败：" + sql, e.getMessage());
            return null;
        }
    }

    /**
     * Inserts one row (column name to value): code 0 and the number of rows inserted, or an error code and message.
     */
    public ResultEntity<Integer> executeInsertSql(String tableName, Map<String, Object> data) {
        List<String> columns = new ArrayList<>(data.keySet());
        String sql = "insert into " + table(tableName) + " (" + columns.stream().map(this::quote).collect(Collectors.joining(", "))
                + ") values (" + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
        try {
            return ResultEntity.successMessage(update(sql, columns.stream().map(data::get).collect(Collectors.toList())));
        } catch (SQLException e) {
            LogHelper.error("插入数据失败：" + sql, e.getMessage());
            return ResultEntity.errorMessage(SQL_ERROR, e.getMessage());
        }
    }

    /**
     * Sets the columns of the map in the rows the caller's where fragment ("where ...") picks: code 0 and the number
     * of rows changed, or an error code and message.
     */
    public ResultEntity<Integer> executeUpdateSql(String tableName, Map<String, Object> data, String whereSql) {
        List<String> columns = new ArrayList<>(data.keySet());
        String sql = "update " + table(tableName) + " set " + columns.stream().map(c -> quote(c) + " = ?")
                .collect(Collectors.joining(", ")) + " " + (whereSql == null ? "" : whereSql);
        try {
            return ResultEntity.successMessage(update(sql, columns.stream().map(data::get).collect(Collectors.toList())));
        } catch (SQLException e) {
            LogHelper.error("更新数据失败：" + sql, e.getMessage());
            return ResultEntity.errorMessage(SQL_ERROR, e.getMessage());
        }
    }

    // ------------------------------------------------------------------ helpers

    private boolean isPg() {
        return POSTGRESQL.equalsIgnoreCase(currentDataSource.getType());
    }

    /** The schema (PostgreSQL) or database (MySQL) the provider works in. */
    private String schema() {
        if (isPg()) {
            return StringUtils.hasText(currentDataSource.getDbSchema()) ? currentDataSource.getDbSchema() : "public";
        }
        return currentDataSource.getDbName();
    }

    private String quote(String name) {
        return TypeConverter.getColumnSqlStr(name, getDbType());
    }

    private String table(String tableName) {
        return table(schema(), tableName);
    }

    private String table(String schema, String tableName) {
        return isPg() ? quote(schema) + "." + quote(tableName) : quote(tableName);
    }

    private Connection connection() throws SQLException {
        Connection connection = platformDataSource != null ? platformDataSource.getConnection()
                : POOLS.computeIfAbsent(url() + "\n" + currentDataSource.getUser() + "\n" + currentDataSource.getPassword(),
                key -> pool()).getConnection();
        if (isPg()) {
            connection.setSchema(schema());
        }
        return connection;
    }

    private String url() {
        String host = currentDataSource.getIpName() + ":";
        String dbName = currentDataSource.getDbName();
        if (isPg()) {
            return "jdbc:postgresql://" + host + (currentDataSource.getPort() == null ? 5432 : currentDataSource.getPort())
                    + "/" + (StringUtils.hasText(dbName) ? dbName : "postgres") + "?stringtype=unspecified";
        }
        return "jdbc:mysql://" + host + (currentDataSource.getPort() == null ? 3306 : currentDataSource.getPort())
                + "/" + (dbName == null ? "" : dbName) + "?useUnicode=true&characterEncoding=utf8&useSSL=false"
                + "&allowPublicKeyRetrieval=true&serverTimezone="
                + URLEncoder.encode(TimeZone.getDefault().getID(), StandardCharsets.UTF_8);
    }

    private HikariDataSource pool() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("dsp-" + currentDataSource.getType() + "-" + currentDataSource.getIpName() + "-"
                + currentDataSource.getDbName() + "-" + POOLS.size());
        config.setJdbcUrl(url());
        config.setUsername(currentDataSource.getUser());
        config.setPassword(currentDataSource.getPassword());
        config.setMaximumPoolSize(5);
        config.setMinimumIdle(0);
        config.setIdleTimeout(60000);
        config.setConnectionTimeout(10000);
        config.setScheduledExecutor(HOUSEKEEPER);
        return new HikariDataSource(config);
    }

    private static IllegalStateException failure(String sql, SQLException e) {
        return new IllegalStateException("SQL执行失败【" + sql + "】：" + e.getMessage(), e);
    }

    /** Replaces the "#{name}" placeholders with "?" and adds their values to values. */
    private static String bind(String sql, Map<String, Object> param, List<Object> values) {
        Matcher matcher = PARAMETER.matcher(sql);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            values.add(param == null ? null : param.get(matcher.group(1)));
            matcher.appendReplacement(result, "?");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private List<Map<String, Object>> query(String sql, List<?> params) throws SQLException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return rows(resultSet);
            }
        }
    }

    private List<Map<String, Object>> queryOrThrow(String sql, List<?> params) {
        try {
            return query(sql, params);
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private int update(String sql, List<?> params) throws SQLException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(statement, params);
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        }
    }

    private void execute(String sql) throws SQLException {
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private boolean ddl(String sql) {
        try {
            execute(sql);
            return true;
        } catch (SQLException e) {
            LogHelper.error("执行失败：" + sql, e.getMessage());
            return false;
        }
    }

    private static void setParameters(PreparedStatement statement, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
                    && !(value instanceof Timestamp)) {
                statement.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
            } else {
                statement.setObject(i + 1, value);
            }
        }
    }

    /** The rows by column label; date and time values as java.sql.Timestamp/Date/Time. */
    private static List<Map<String, Object>> rows(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.put(metaData.getColumnLabel(i), value(resultSet, metaData.getColumnType(i), i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object value(ResultSet resultSet, int type, int column) throws SQLException {
        switch (type) {
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return resultSet.getTimestamp(column);
            case Types.DATE:
                return resultSet.getDate(column);
            case Types.TIME:
                return resultSet.getTime(column);
            default:
                return resultSet.getObject(column);
        }
    }

    /** The rows of one of the provider's own queries, the values by position. */
    private List<Object[]> arrays(String sql, Object... params) throws SQLException {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(statement, Arrays.asList(params));
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                List<Object[]> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] row = new Object[metaData.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = value(resultSet, metaData.getColumnType(i + 1), i + 1);
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    private List<Object[]> arraysOrThrow(String sql, Object... params) {
        try {
            return arrays(sql, params);
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private boolean existsCheck(String sql, Object... params) {
        try {
            return ((Number) arrays(sql, params).get(0)[0]).longValue() > 0;
        } catch (SQLException e) {
            LogHelper.error("查询失败：" + sql, e.getMessage());
            return false;
        }
    }

    private int countOrThrow(String sql, Object... params) {
        return ((Number) arraysOrThrow(sql, params).get(0)[0]).intValue();
    }

    private List<String> stringsOrThrow(String sql, Object... params) {
        return arraysOrThrow(sql, params).stream().map(row -> (String) row[0]).collect(Collectors.toList());
    }

    private static List<String> lowerCase(List<String> names) {
        return names.stream().map(String::toLowerCase).sorted().collect(Collectors.toList());
    }

    private List<String> primaryKeyColumns(String schema, String tableName) {
        if (isPg()) {
            return stringsOrThrow("select a.attname from pg_catalog.pg_index i join pg_catalog.pg_class r on r.oid = i.indrelid"
                    + " join pg_catalog.pg_namespace n on n.oid = r.relnamespace join pg_catalog.pg_attribute a"
                    + " on a.attrelid = r.oid and a.attnum = any(i.indkey) where i.indisprimary and n.nspname = ?"
                    + " and r.relname = ? order by array_position(i.indkey, a.attnum)", schema, tableName);
        }
        return stringsOrThrow("select column_name from information_schema.key_column_usage where table_schema = ?"
                + " and table_name = ? and constraint_name = 'PRIMARY' order by ordinal_position", schema, tableName);
    }

    private List<DBTableDTO> listTables(String schema, boolean views, String nameFilter) {
        List<DBTableDTO> tables = new ArrayList<>();
        for (String name : stringsOrThrow("select table_name from information_schema.tables where table_schema = ?"
                + " and table_type " + (views ? "= 'VIEW'" : "<> 'VIEW'") + " order by table_name", schema)) {
            if (StringUtils.hasText(nameFilter) && !name.toLowerCase().contains(nameFilter.toLowerCase())) {
                continue;
            }
            DBTableDTO table = new DBTableDTO();
            table.setName(schema + "." + name);
            table.setTableName(name);
            table.setSchemaName(schema);
            tables.add(table);
        }
        return tables;
    }

    /**
     * The db type for the database with length and scale where it takes them: varchar(50), decimal(18,2),
     * datetime(3); a type with its own brackets (char(36)) as given. On MySQL/MariaDB a varchar longer than
     * MYSQL_LONG_VARCHAR gets the 3-byte character set, so that a table with several long strings (the system
     * columns of a file table) stays within the 65,535-byte row size; it stays a varchar of that length.
     */
    private String columnTypeSql(String columnType, Integer length, Integer scale) {
        String type = columnType.trim();
        String key = type.toLowerCase();
        int len = length == null ? 0 : length;
        int sc = scale == null ? 0 : scale;
        if (type.contains("(") || len <= 0) {
            return type;
        }
        if ("varchar".equals(key) && len > MYSQL_LONG_VARCHAR && !isPg()) {
            return type + "(" + len + ") character set utf8mb3";
        }
        if (LENGTH_TYPES.contains(key)) {
            return type + "(" + len + ")";
        }
        if (PRECISION_TYPES.contains(key)) {
            return type + "(" + len + (sc > 0 ? "," + sc : "") + ")";
        }
        if (TIME_TYPES.contains(key) && len <= 6) {
            return type + "(" + len + ")";
        }
        return type;
    }

    private String createTableSql(TableParamDTO table) {
        String schema = StringUtils.hasText(table.getSchemaName()) ? table.getSchemaName() : schema();
        List<String> definitions = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (ColumnParamDTO column : table.getColumns()) {
            boolean key = DCConst.TRUE.equals(column.getIsPrimaryKey());
            definitions.add(quote(column.getColumnName()) + " " + columnTypeSql(dbType(column.getColumnType()),
                    column.getColumnLength(), column.getColumnScale())
                    + (DCConst.TRUE.equals(column.getIsNull()) && !key ? " null" : " not null"));
            if (key) {
                keys.add(quote(column.getColumnName()));
            }
        }
        if (!keys.isEmpty()) {
            definitions.add("primary key (" + String.join(", ", keys) + ")");
        }
        return "create table " + table(schema, table.getTableName()) + " (" + String.join(", ", definitions) + ")";
    }

    private String dbType(MetadataTypeVO type) {
        return isPg() ? type.getPgsqlDbType() : type.getMysqlDbType();
    }

    /** What a column change must keep: type, nullability, default, extra (MySQL) and comment. */
    private static class ColumnInfo {
        String type;
        boolean nullable;
        String defaultValue;
        String extra;
        String comment;
    }

    private ColumnInfo columnInfo(String tableName, String columnName) {
        return columnInfo(schema(), tableName, columnName);
    }

    private ColumnInfo columnInfo(String schema, String tableName, String columnName) {
        String sql = isPg()
                ? "select data_type, is_nullable, column_default, '', '', '' from information_schema.columns"
                + " where table_schema = ? and table_name = ? and column_name = ?"
                : "select column_type, is_nullable, column_default, extra, column_comment, character_set_name from information_schema.columns"
                + " where table_schema = ? and table_name = ? and column_name = ?";
        List<Object[]> rows = arraysOrThrow(sql, schema, tableName, columnName);
        if (rows.isEmpty()) {
            return null;
        }
        Object[] values = rows.get(0);
        ColumnInfo column = new ColumnInfo();
        // a column's own character set (see columnTypeSql) is kept when the column is changed
        column.type = (String) values[0] + (values[5] == null || "".equals(values[5]) ? "" : " character set " + values[5]);
        column.nullable = "YES".equalsIgnoreCase((String) values[1]);
        column.defaultValue = (String) values[2];
        column.extra = values[3] == null ? "" : (String) values[3];
        column.comment = (String) values[4];
        return column;
    }

    /**
     * Renames (when the names differ) and retypes the column and sets its nullability; MySQL keeps its default,
     * auto increment and comment.
     */
    private boolean changeColumn(String schema, String tableName, String oldName, String newName, String type, boolean nullable) {
        try {
            if (isPg()) {
                String target = table(schema, tableName);
                if (!Objects.equals(oldName, newName)) {
                    execute("alter table " + target + " rename column " + quote(oldName) + " to " + quote(newName));
                }
                execute("alter table " + target + " alter column " + quote(newName) + " type " + type + " using "
                        + quote(newName) + "::" + type + ", alter column " + quote(newName)
                        + (nullable ? " drop not null" : " set not null"));
                return true;
            }
            ColumnInfo column = columnInfo(schema, tableName, oldName);
            if (column == null) {
                LogHelper.error("表【" + tableName + "】中没有字段【" + oldName + "】");
                return false;
            }
            execute("alter table " + table(tableName) + " change " + quote(oldName) + " " + quote(newName) + " "
                    + mysqlColumnDefinition(type, nullable, column, column.comment));
            return true;
        } catch (Exception e) {
            LogHelper.error("修改表【" + tableName + "】字段【" + oldName + "】失败", e.getMessage());
            return false;
        }
    }

    /** NOT NULL or NULL on the column; on MySQL with the type given, or its own type when none is given. */
    private boolean setNullability(String tableName, String columnName, String type, boolean nullable) {
        try {
            if (isPg()) {
                execute("alter table " + table(tableName) + " alter column " + quote(columnName)
                        + (nullable ? " drop not null" : " set not null"));
                return true;
            }
            ColumnInfo column = columnInfo(tableName, columnName);
            if (column == null) {
                LogHelper.error("表【" + tableName + "】中没有字段【" + columnName + "】");
                return false;
            }
            execute("alter table " + table(tableName) + " modify " + quote(columnName) + " "
                    + mysqlColumnDefinition(type == null ? column.type : type, nullable, column, column.comment));
            return true;
        } catch (Exception e) {
            LogHelper.error("设置表【" + tableName + "】字段【" + columnName + "】非空属性失败", e.getMessage());
            return false;
        }
    }

    private boolean setComment(String schemaName, String tableName, String columnName, String comment) {
        String text = comment == null ? "" : comment;
        try {
            if (isPg()) {
                String schema = StringUtils.hasText(schemaName) && !schemaName.equals(currentDataSource.getDbName())
                        ? schemaName : schema();
                execute("comment on column " + table(schema, tableName) + "." + quote(columnName) + " is '"
                        + text.replace("'", "''") + "'");
                return true;
            }
            ColumnInfo column = columnInfo(tableName, columnName);
            if (column == null) {
                LogHelper.error("表【" + tableName + "】中没有字段【" + columnName + "】");
                return false;
            }
            execute("alter table " + table(tableName) + " modify " + quote(columnName) + " "
                    + mysqlColumnDefinition(column.type, column.nullable, column, text));
            return true;
        } catch (Exception e) {
            LogHelper.error("设置表【" + tableName + "】字段【" + columnName + "】描述失败", e.getMessage());
            return false;
        }
    }

    /**
     * A MySQL column definition: type, NULL/NOT NULL, the default, auto increment and on update of the column as it
     * is, and the comment.
     */
    private String mysqlColumnDefinition(String type, boolean nullable, ColumnInfo column, String comment)
            throws SQLException {
        StringBuilder definition = new StringBuilder(type).append(nullable ? " null" : " not null");
        String defaultValue = column.defaultValue;
        if (defaultValue != null && !"NULL".equalsIgnoreCase(defaultValue)) {
            boolean expression = isMariaDb() || column.extra.toUpperCase().contains("DEFAULT_GENERATED");
            definition.append(" default ").append(expression ? defaultValue : "'" + defaultValue.replace("'", "''") + "'");
        }
        String extra = column.extra.toLowerCase();
        if (extra.contains("auto_increment")) {
            definition.append(" auto_increment");
        }
        if (extra.contains("on update")) {
            definition.append(" ").append(column.extra.substring(extra.indexOf("on update")));
        }
        if (comment != null) {
            definition.append(" comment '").append(comment.replace("\\", "\\\\").replace("'", "''")).append("'");
        }
        return definition.toString();
    }

    /** MariaDB gives column defaults as SQL expressions, MySQL as plain values. */
    private boolean isMariaDb() throws SQLException {
        try (Connection connection = connection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            return (metaData.getDatabaseProductName() + metaData.getDatabaseProductVersion()).toLowerCase().contains("mariadb");
        }
    }
}
