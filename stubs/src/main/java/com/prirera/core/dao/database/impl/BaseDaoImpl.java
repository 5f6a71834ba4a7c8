package com.prirera.core.dao.database.impl;

import com.prirera.dcbase.database.SessionFactoryManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Component;

/**
 * Replacement of the maker's library class com.prirera.core.dao.database.impl.BaseDaoImpl: only the members this service calls.
 * <p>
 * Generic insert, load, update and delete of a PO by reflection, on the Collection platform database (the monitoring
 * POs: the Statistics one) or on the SqlSessionFactory given. The table is "dc_" + the snake case of the PO class name without its "PO" suffix
 * (ResDirectoryScenePO: dc_res_directory_scene); the columns are the snake case of the fields (of the class and its
 * superclasses; userIdRecord: user_id_record). The primary key is the FIRST FIELD DECLARED IN THE PO CLASS ITSELF
 * (id, fileId, tableId, ...), so every PO handled here declares its key first. Values go as JDBC parameters.
 */
@Component
public class BaseDaoImpl {

    private static final String DEFAULT_PLAT_CODE = "Collection";

    /**
     * Inserts the PO, all its fields (null ones as NULL); true when a row was inserted.
     */
    public <T> Boolean save(T po) {
        return save(po, defaultFactory(po.getClass()));
    }

    public <T> Boolean save(T po, SqlSessionFactory sessionFactory) {
        List<Field> fields = columnFields(po.getClass());
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : fields) {
            columns.add(column(field));
            values.add(read(field, po));
        }
        return execute(sessionFactory, connection -> {
            String quote = quote(connection);
            List<String> quoted = new ArrayList<>();
            List<String> marks = new ArrayList<>();
            for (String column : columns) {
                quoted.add(quote + column + quote);
                marks.add("?");
            }
            String sql = "insert into " + quote + table(po.getClass()) + quote + " (" + String.join(", ", quoted)
                    + ") values (" + String.join(", ", marks) + ")";
            return update(connection, sql, values) > 0;
        });
    }

    /**
     * The PO of that key, or null when there is no such row.
     */
    public <T> T load(Long id, Class<T> type) {
        return execute(defaultFactory(type), connection -> {
            String quote = quote(connection);
            Field key = keyField(type);
            String sql = "select * from " + quote + table(type) + quote + " where " + quote + column(key) + quote + " = ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                setParameters(statement, Collections.singletonList(id));
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next() ? toPo(resultSet, type) : null;
                }
            }
        });
    }

    /**
     * Updates every field of the PO (null ones to NULL) in the row of its key; true when a row was updated.
     */
    public <T> Boolean update(T po) {
        return update(po, defaultFactory(po.getClass()));
    }

    public <T> Boolean update(T po, SqlSessionFactory sessionFactory) {
        return update(po, sessionFactory, false);
    }

    /**
     * Updates the non-null fields of the PO in the row of its key; true when a row was updated.
     */
    public <T> Boolean updateSelective(T po) {
        return updateSelective(po, defaultFactory(po.getClass()));
    }

    public <T> Boolean updateSelective(T po, SqlSessionFactory sessionFactory) {
        return update(po, sessionFactory, true);
    }

    /**
     * Deletes the row of that key; true when a row was deleted.
     */
    public Boolean delete(Long id, Class<?> type) {
        return execute(defaultFactory(type), connection -> {
            String quote = quote(connection);
            String sql = "delete from " + quote + table(type) + quote + " where " + quote + column(keyField(type)) + quote + " = ?";
            return update(connection, sql, Collections.singletonList(id)) > 0;
        });
    }

    private <T> Boolean update(T po, SqlSessionFactory sessionFactory, boolean selective) {
        Field key = keyField(po.getClass());
        Object keyValue = read(key, po);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : columnFields(po.getClass())) {
            Object value = read(field, po);
            if (field.equals(key) || (selective && value == null)) {
                continue;
            }
            columns.add(column(field));
            values.add(value);
        }
        if (columns.isEmpty()) {
            return false;
        }
        values.add(keyValue);
        return execute(sessionFactory, connection -> {
            String quote = quote(connection);
            List<String> sets = new ArrayList<>();
            for (String column : columns) {
                sets.add(quote + column + quote + " = ?");
            }
            String sql = "update " + quote + table(po.getClass()) + quote + " set " + String.join(", ", sets)
                    + " where " + quote + column(key) + quote + " = ?";
            return update(connection, sql, values) > 0;
        });
    }

    /**
     * The monitoring POs (package entity.po.monitor) are rows of the Statistics platform database, where
     * IMonitoringPlatformDao reads them; every other PO is a row of the Collection one.
     */
    private static SqlSessionFactory defaultFactory(Class<?> type) {
        return SessionFactoryManager.getSessionFactory(type.getPackageName().endsWith(".entity.po.monitor") ? "Statistics" : DEFAULT_PLAT_CODE);
    }

    private interface ConnectionWork<R> {
        R apply(Connection connection) throws SQLException;
    }

    /**
     * Runs the work on the connection of a session of the factory (joining a Spring transaction when one is
     * active).
     */
    private static <R> R execute(SqlSessionFactory sessionFactory, ConnectionWork<R> work) {
        try (SqlSession session = sessionFactory.openSession(true)) {
            return work.apply(session.getConnection());
        } catch (SQLException e) {
            throw new IllegalStateException("Database access failed: " + e.getMessage(), e);
        }
    }

    private static int update(Connection connection, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(statement, values);
            return statement.executeUpdate();
        }
    }

    private static void setParameters(PreparedStatement statement, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            }
            statement.setObject(i + 1, value);
        }
    }

    private static String quote(Connection connection) throws SQLException {
        String quote = connection.getMetaData().getIdentifierQuoteString();
        return quote == null || quote.isBlank() ? "" : quote.trim();
    }

    /**
     * The PO of the current row: each column goes to the field of the same snake-case name.
     */
    private static <T> T toPo(ResultSet resultSet, Class<T> type) throws SQLException {
        T po;
        try {
            po = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The PO " + type.getName() + " has no usable no-argument constructor", e);
        }
        Map<String, Field> fields = new HashMap<>();
        for (Field field : columnFields(type)) {
            fields.put(column(field), field);
        }
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            Field field = fields.get(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT));
            if (field != null) {
                write(field, po, convert(resultSet.getObject(i), field.getType()));
            }
        }
        return po;
    }

    /**
     * A JDBC value as a value of the field type.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == Long.class || type == long.class) {
            return ((Number) toNumber(value)).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) toNumber(value)).intValue();
        }
        if (type == Short.class || type == short.class) {
            return ((Number) toNumber(value)).shortValue();
        }
        if (type == Byte.class || type == byte.class) {
            return ((Number) toNumber(value)).byteValue();
        }
        if (type == Double.class || type == double.class) {
            return ((Number) toNumber(value)).doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return ((Number) toNumber(value)).floatValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (type == BigInteger.class) {
            return new BigDecimal(value.toString()).toBigInteger();
        }
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(value.toString());
        }
        if (type == String.class) {
            return value instanceof byte[] ? new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8) : value.toString();
        }
        if (type == Date.class) {
            if (value instanceof java.time.LocalDateTime) {
                return Timestamp.valueOf((java.time.LocalDateTime) value);
            }
            if (value instanceof java.time.LocalDate) {
                return java.sql.Date.valueOf((java.time.LocalDate) value);
            }
            if (value instanceof java.time.OffsetDateTime) {
                return Date.from(((java.time.OffsetDateTime) value).toInstant());
            }
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value.toString())) {
                    return constant;
                }
            }
        }
        throw new IllegalStateException("A column value of type " + value.getClass().getName() + " does not fit a field of type " + type.getName());
    }

    private static Object toNumber(Object value) {
        if (value instanceof Number) {
            return value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return new BigDecimal(value.toString());
    }

    /**
     * The fields stored as columns: the non-static, non-transient fields of the class and its superclasses, the
     * superclass ones first.
     */
    public static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
            fields.addAll(columnFields(type.getSuperclass()));
        }
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The key: the first field declared in the PO class itself.
     */
    public static Field keyField(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                return field;
            }
        }
        throw new IllegalStateException("The PO " + type.getName() + " declares no field for its key");
    }

    public static String table(Class<?> type) {
        String name = type.getSimpleName();
        if (name.endsWith("PO")) {
            name = name.substring(0, name.length() - 2);
        }
        return "dc_" + snakeCase(name);
    }

    public static String column(Field field) {
        return snakeCase(field.getName());
    }

    /**
     * "userIdRecord" -> "user_id_record", "DataSyncTask" -> "data_sync_task"; an underscore is put before each
     * upper-case letter (not at the start) and everything is lower-cased.
     */
    private static String snakeCase(String name) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && name.charAt(i - 1) != '_') {
                    result.append('_');
                }
                result.append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static Object read(Field field, Object po) {
        try {
            field.setAccessible(true);
            return field.get(po);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object po, Object value) {
        try {
            field.setAccessible(true);
            if (value == null && field.getType().isPrimitive()) {
                return;
            }
            field.set(po, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
