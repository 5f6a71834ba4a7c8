package com.prirera.dcbase.databasestruct;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replacement of the maker's library class com.prirera.dcbase.databasestruct.TypeConverter: only the members this service calls.
 * <p>
 * Quoting of identifiers per database type, and the checks of cell values against the standard data types (String,
 * Int, Long, Numeric, Float, Double, DateTime, Guid, Binary).
 */
public class TypeConverter {

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"};

    /**
     * The name quoted as an identifier of the database type: `name` for mysql, [name] for sqlserver, "name" for the
     * others (postgresql, oracle, dm, kingbase). A quote character inside the name is doubled.
     */
    public static String getColumnSqlStr(String name, String dbType) {
        if ("mysql".equalsIgnoreCase(dbType)) {
            return "`" + name.replace("`", "``") + "`";
        }
        if ("sqlserver".equalsIgnoreCase(dbType)) {
            return "[" + name.replace("]", "]]") + "]";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * A table name quoted as {@link #getColumnSqlStr}.
     */
    public static String getTableNameSqlStr(String tableName, String dbType) {
        return getColumnSqlStr(tableName, dbType);
    }

    /**
     * The date and time of the text (e.g. "2024-05-01 08:30:00", "2024/5/1", "1753/01/01 00:00:00"), or null when
     * the text is none of the accepted forms.
     */
    public static Date tryParseDate(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Whether the text is a value of the standard data type. Text, binary, GUID and unknown types take any text;
     * an empty value passes.
     */
    public static boolean tryParseType(String dataType, String value) {
        if (value == null || value.trim().isEmpty() || dataType == null) {
            return true;
        }
        String text = value.trim();
        try {
            switch (dataType.toLowerCase()) {
                case "int":
                    Integer.parseInt(text);
                    return true;
                case "long":
                    Long.parseLong(text);
                    return true;
                case "numeric":
                    new BigDecimal(text);
                    return true;
                case "float":
                case "double":
                    Double.parseDouble(text);
                    return true;
                case "datetime":
                    return tryParseDate(text) != null;
                default:
                    return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
