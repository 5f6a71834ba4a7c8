/*
 * Checks column type strings against an allowed-type list or a length pattern, and splits a type
 * such as "decimal(10,2)" into name, length and scale. Both validate-all methods return true as
 * soon as one column fails, so true signals a problem, not success.
 */
package com.prirera.data.resource.service.datasync.impl.handle;

import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.ObjectUtils;

public class FieldTypeValidatorHandler {

    /**
     * Length reported by parseFieldType when the type carries none or a zero length.
     */
    private static final Integer MAX_VALUE = 255;

    private static final List<String> SUPPORTED_MYSQL_FIELD_TYPES = Arrays.asList(
            "TINYINT",
            "SMALLINT",
            "MEDIUMINT",
            "INT",
            "BIGINT",
            "FLOAT",
            "DOUBLE",
            "DECIMAL",
            "DATE",
            "TIME",
            "DATETIME",
            "TIMESTAMP",
            "CHAR",
            "VARCHAR",
            "TEXT",
            "TINYTEXT",
            "MEDIUMTEXT",
            "LONGTEXT"
    );


    private static final List<String> SUPPORTED_SQLSERVER_FIELD_TYPES = Arrays.asList(
            "TINYINT",
            "SMALLINT",
            "INT",
            "BIGINT",
            "FLOAT",
            "REAL",
            "DECIMAL",
            "DATE",
            "TIME",
            "DATETIME",
            "DATETIME2",
            "SMALLDATETIME",
            "TIMESTAMP",
            "CHAR",
            "VARCHAR",
            "TEXT"
    );

    private static final List<String> SUPPORTED_PGSQL_FIELD_TYPES = Arrays.asList(
            "bigint",
            "bigserial",
            "bit",
            "bit varying",
            "boolean",
            "box",
            "bytea",
            "character",
            "character varying",
            "cidr",
            "circle",
            "date",
            "double precision",
            "inet",
            "integer",
            "interval",
            "json",
            "jsonb",
            "line",
            "lseg",
            "macaddr",
            "money",
            "numeric",
            "path",
            "point",
            "polygon",
            "real",
            "smallint",
            "smallserial",
            "serial",
            "text",
            "time",
            "time with time zone",
            "timestamp",
            "timestamp with time zone",
            "tsquery",
            "tsvector",
            "txid_snapshot",
            "uuid",
            "xml"
    );

    /**
     * Compares only the part before "(", upper-cased, so "varchar(64)" is checked as "VARCHAR" and
     * passes, while "json" makes the result true. Every column needs a non-null field type, since
     * the sliced value is upper-cased.
     */
    public static Boolean validateFieldTypesForMySQL(List<TableColumnsVO> tableColumnsList) {
        Boolean result = false;
        for (TableColumnsVO column : tableColumnsList) {
            if (!SUPPORTED_MYSQL_FIELD_TYPES.contains(getSliceFieldType(column.getFieldType()).toUpperCase())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * An empty list returns false.
     */
    public static Boolean validateFieldTypesForSQL(List<TableColumnsVO> tableColumnsList) {
        Boolean result = false;
        for (TableColumnsVO column : tableColumnsList) {
            if (!validateSQLType(column.getFieldType())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Accepts only letters followed by one parenthesised run of digits: "varchar(50)" matches, but
     * "int", "decimal(10,2)" and "varchar (50)" do not.
     */
    public static boolean validateSQLType(String fieldType) {
        String pattern = "^[a-zA-Z]+\\([\\d]+\\)$";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(fieldType);
        return matcher.matches();
    }

    /**
     * Returns the input unchanged when it is null or has no parenthesis.
     */
    private static String getSliceFieldType(String fullColumnType) {
        if (fullColumnType != null) {
            int index = fullColumnType.indexOf("(");
            if (index != -1) {
                return fullColumnType.substring(0, index);
            }
        }
        return fullColumnType;
    }

    /**
     * Traced: "decimal(10,2)" gives type "decimal", length 10 and dataScale 2; "int" gives type
     * "int", length 255 and dataScale 0.
     */
    public static Map<String, Object> parseFieldType(String fieldType) {
        Map<String, Object> paramsMap = new HashMap<>();
        String lengthPattern = "\\((\\d+)(?:,(\\d+))?\\)";
        String typePattern = "([a-zA-Z]+(?:\\d+)?)";

        Pattern pattern = Pattern.compile(lengthPattern);
        Matcher matcher = pattern.matcher(fieldType);

        int length = 0;
        int precision = 0;
        int max = MAX_VALUE;

        // Only the first parenthesised group is read. A length too large for int becomes -1 and
        // keeps that value, because only a length of 0 is replaced by the default.
        if (matcher.find()) {
            String lengthStr = matcher.group(1);
            try {
                length = Integer.parseInt(lengthStr);
            } catch (NumberFormatException e) {
                length = -1;
            }

            String precisionStr = matcher.group(2);
            if (precisionStr != null) {
                precision = Integer.parseInt(precisionStr);
            }
        }

        // The type is the first run of letters with optional trailing digits, so "int8" stays
        // whole and "double precision" yields "double".
        pattern = Pattern.compile(typePattern);
        matcher = pattern.matcher(fieldType);

        String type = "";
        if (matcher.find()) {
            type = matcher.group(1);
        }

        // A missing length and an explicit zero both end up as MAX_VALUE.
        if (ObjectUtils.isEmpty(length) || length == 0) {
            length = max;
        }

        paramsMap.put("length", length);
        paramsMap.put("type", type);
        paramsMap.put("dataScale", precision);

        return paramsMap;
    }
}
