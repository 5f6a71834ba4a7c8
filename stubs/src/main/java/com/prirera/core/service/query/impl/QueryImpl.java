/*
 * Turns a query model into SQL text. getFilterSql puts each group's field conditions in
 * parentheses and joins the groups by the model's logic type. conditionSql maps an operation code
 * to a comparison, LIKE or IN form, and getWhereSqlStr adds order by and paging. Identifiers are
 * either quoted for the database type or checked against a plain-name pattern, and values become
 * numeric or escaped text literals. An IllegalArgumentException from these helpers turns into an
 * error result with code -1.
 */
package com.prirera.core.service.query.impl;

import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.framework.entity.entity.ResultEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Part of the replacement of the maker's library com.prirera.core: {@link IQuery}, and the SQL text of filter
 * models shared with ListDeleteUtil.
 * <p>
 * Operation codes of a filter field: 10 contains, 20 equal, 30 not equal, 40 greater, 50 greater or equal,
 * 60 less, 70 less or equal, 80 in, 90 not in, 100 is null, 110 is not null, 120 starts with, 130 ends with,
 * 140 does not contain. A Number value is written as a number, any other value as a text literal; in/not in
 * take a collection (or array) of values. Logic type 1 joins with OR, any other with AND.
 */
@Service
public class QueryImpl implements IQuery {

    private static final Pattern PLAIN_NAME = Pattern.compile("^[\\p{L}_][\\p{L}\\p{N}_$]*(\\.[\\p{L}_][\\p{L}\\p{N}_$]*)?$");

    private static final int OR = 1;

    @Override
    public ResultEntity<String> getWhereSqlStr(QueryModelDTO queryModel, String dbType, boolean quoteField, boolean isEscapeStr) {
        try {
            StringBuilder sql = new StringBuilder();
            if (queryModel.getFilterModel() != null) {
                String filter = getFilterSql(queryModel.getFilterModel(), dbType, quoteField, isEscapeStr);
                sql.append(filter.isEmpty() ? " 1=1 " : filter);
            }
            boolean ordered = false;
            if (queryModel.getSortModels() != null && !queryModel.getSortModels().isEmpty()) {
                List<String> orders = new ArrayList<>();
                for (SortModelDTO sortModel : queryModel.getSortModels()) {
                    orders.add(fieldSql(sortModel.getFieldName(), dbType, quoteField)
                            + (Integer.valueOf(0).equals(sortModel.getSortType()) ? " desc" : " asc"));
                }
                sql.append(" order by ").append(String.join(", ", orders));
                ordered = true;
            }
            Integer pageSize = queryModel.getPageSize();
            if (pageSize != null && pageSize > 0) {
                long offset = (long) Math.max(queryModel.getPageIndex() == null ? 0 : queryModel.getPageIndex(), 0) * pageSize;
                String type = dbType == null ? "" : dbType.toLowerCase(Locale.ROOT);
                if ("sqlserver".equals(type) || "oracle".equals(type)) {
                    if (!ordered && "sqlserver".equals(type)) {
                        sql.append(" order by (select null)");
                    }
                    sql.append(" offset ").append(offset).append(" rows fetch next ").append(pageSize).append(" rows only");
                } else {
                    sql.append(" limit ").append(pageSize).append(" offset ").append(offset);
                }
            }
            return ResultEntity.successMessage(sql.toString());
        } catch (IllegalArgumentException e) {
            return ResultEntity.errorMessage(-1, e.getMessage());
        }
    }

    /**
     * The conditions of the filter model as " (...) " (leading and trailing space), or "" when it has none.
     *
     * @throws IllegalArgumentException for an unknown operation or a field name not allowed
     */
    public static String getFilterSql(FilterModelDTO filterModel, String dbType, boolean quoteField, boolean isEscapeStr) {
        List<String> groups = new ArrayList<>();
        if (filterModel.getFilterGroupModel() != null) {
            for (FilterGroupModelDTO group : filterModel.getFilterGroupModel()) {
                if (group == null || group.getFilterFields() == null) {
                    continue;
                }
                List<String> conditions = new ArrayList<>();
                for (FilterFieldDTO field : group.getFilterFields()) {
                    conditions.add(conditionSql(field, dbType, quoteField, isEscapeStr));
                }
                if (!conditions.isEmpty()) {
                    groups.add("(" + String.join(joiner(group.getLogicType()), conditions) + ")");
                }
            }
        }
        return groups.isEmpty() ? "" : " (" + String.join(joiner(filterModel.getLogicType()), groups) + ") ";
    }

    /**
     * The field name as an identifier: quoted for the database type (each part of "a.b"), or checked to be plain.
     */
    public static String fieldSql(String fieldName, String dbType, boolean quoteField) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("A query field has no name");
        }
        if (!quoteField) {
            if (!PLAIN_NAME.matcher(fieldName).matches()) {
                throw new IllegalArgumentException("Field name not allowed: " + fieldName);
            }
            return fieldName;
        }
        List<String> parts = new ArrayList<>();
        for (String part : fieldName.split("\\.")) {
            parts.add(quoteIdentifier(part, dbType));
        }
        return String.join(".", parts);
    }

    /**
     * A value as an SQL literal: a Number as a number, anything else as an escaped text literal.
     */
    public static String literal(Object value, String dbType) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).toPlainString();
        }
        return textLiteral(String.valueOf(value), dbType);
    }

    private static String conditionSql(FilterFieldDTO field, String dbType, boolean quoteField, boolean isEscapeStr) {
        Integer operation = field.getOperationType();
        if (operation == null) {
            throw new IllegalArgumentException("The query field " + field.getFieldName() + " has no operation");
        }
        String column = fieldSql(field.getFieldName(), dbType, quoteField);
        Object value = field.getFieldValue();
        switch (operation) {
            case 10:
                return likeSql(field, column, "%", value, "%", false, dbType, isEscapeStr);
            case 20:
                return column + " = " + literal(value, dbType);
            case 30:
                return column + " <> " + literal(value, dbType);
            case 40:
                return column + " > " + literal(value, dbType);
            case 50:
                return column + " >= " + literal(value, dbType);
            case 60:
                return column + " < " + literal(value, dbType);
            case 70:
                return column + " <= " + literal(value, dbType);
            case 80:
                return inSql(column, value, dbType, false);
            case 90:
                return inSql(column, value, dbType, true);
            case 100:
                return column + " is null";
            case 110:
                return column + " is not null";
            case 120:
                return likeSql(field, column, "", value, "%", false, dbType, isEscapeStr);
            case 130:
                return likeSql(field, column, "%", value, "", false, dbType, isEscapeStr);
            case 140:
                return likeSql(field, column, "%", value, "%", true, dbType, isEscapeStr);
            default:
                throw new IllegalArgumentException("Unknown query operation " + operation + " of field " + field.getFieldName());
        }
    }

    private static String likeSql(FilterFieldDTO field, String column, String before, Object value, String after,
                                  boolean not, String dbType, boolean isEscapeStr) {
        String text = value == null ? "" : value.toString();
        if (isEscapeStr) {
            text = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            if ("sqlserver".equalsIgnoreCase(dbType)) {
                text = text.replace("[", "\\[");
            }
        }
        String target = field.isOtherTypeHandAsString() ? textColumn(column, dbType) : column;
        return target + (not ? " not like " : " like ") + textLiteral(before + text + after, dbType)
                + (isEscapeStr ? " escape " + textLiteral("\\", dbType) : "");
    }

    private static String inSql(String column, Object value, String dbType, boolean not) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else {
            values = value == null ? Collections.emptyList() : Collections.singletonList(value);
        }
        if (values.isEmpty()) {
            // nothing is in an empty list
            return not ? "1=1" : "1=2";
        }
        List<String> literals = new ArrayList<>();
        for (Object item : values) {
            literals.add(literal(item, dbType));
        }
        return column + (not ? " not in (" : " in (") + String.join(",", literals) + ")";
    }

    /**
     * The column converted to text, for comparing a non-text column with a text pattern.
     */
    private static String textColumn(String column, String dbType) {
        String type = dbType == null ? "" : dbType.toLowerCase(Locale.ROOT);
        switch (type) {
            case "mysql":
                return "cast(" + column + " as char)";
            case "sqlserver":
                return "cast(" + column + " as nvarchar(max))";
            case "oracle":
            case "dm":
                return "to_char(" + column + ")";
            default:
                return "cast(" + column + " as varchar)";
        }
    }

    private static String textLiteral(String text, String dbType) {
        String escaped = text.replace("'", "''");
        if ("mysql".equalsIgnoreCase(dbType)) {
            // MySQL/MariaDB read the backslash as an escape character inside literals
            escaped = escaped.replace("\\", "\\\\");
        }
        return "'" + escaped + "'";
    }

    private static String quoteIdentifier(String name, String dbType) {
        String type = dbType == null ? "" : dbType.toLowerCase(Locale.ROOT);
        switch (type) {
            case "mysql":
                return "`" + name.replace("`", "``") + "`";
            case "sqlserver":
                return "[" + name.replace("]", "]]") + "]";
            default:
                return "\"" + name.replace("\"", "\"\"") + "\"";
        }
    }

    private static String joiner(Integer logicType) {
        return Integer.valueOf(OR).equals(logicType) ? " or " : " and ";
    }
}
