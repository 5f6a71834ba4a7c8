package com.prirera.dcbase.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.framework.entity.vo.ErrorCellInfo;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.FieldValidateUtil: only the members this service calls.
 * <p>
 * Checks of the cells of a field import sheet. The check* methods return the error message, or null when the
 * value is fine; get* methods throw an IllegalArgumentException whose message the caller puts after the column name.
 * The data type cell is a standard type with an optional length and scale: "String(50)", "Numeric(10,2)", "Int".
 */
public class FieldValidateUtil {

    private static final int CODE_OR_NAME_MAX_LENGTH = 100;

    private static final int DESCRIPTION_MAX_LENGTH = 500;

    private static final int DATA_ITEM_NAME_MAX_LENGTH = 64;

    private static final List<String> DATA_TYPES = Arrays.asList("String", "Int", "Long", "Numeric", "Float", "Double", "DateTime", "Binary", "Guid");

    /** types whose length must be given */
    private static final List<String> LENGTH_REQUIRED_TYPES = Arrays.asList("String", "Numeric");

    private static final Pattern DATA_ITEM_NAME_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*$");

    private static final Pattern DATA_TYPE_PATTERN = Pattern.compile("^\\s*([A-Za-z]+)\\s*(?:\\(\\s*([^,)]*)\\s*(?:,\\s*([^)]*))?\\))?\\s*$");

    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+$");

    public static String checkFieldDescriptionLength(String value, String name) {
        if (value != null && value.length() > DESCRIPTION_MAX_LENGTH) {
            return name + "长度不能超过" + DESCRIPTION_MAX_LENGTH;
        }
        return null;
    }

    public static String checkFieldCodeOrNameLength(String value, String name) {
        if (value != null && value.length() > CODE_OR_NAME_MAX_LENGTH) {
            return name + "长度不能超过" + CODE_OR_NAME_MAX_LENGTH;
        }
        return null;
    }

    /**
     * A physical field name starts with a letter and holds letters, digits and underscores only.
     */
    public static String checkFormatDataItemName(String value) {
        if (value == null || !DATA_ITEM_NAME_PATTERN.matcher(value).matches()) {
            return "物理字段名【" + value + "】只能由字母、数字和下划线组成，且以字母开头";
        }
        return null;
    }

    public static String checkDataItemName(String dataItemName, String fieldName) {
        if (dataItemName == null || dataItemName.isEmpty()) {
            return fieldName + "不能为空";
        }
        if (dataItemName.length() > DATA_ITEM_NAME_MAX_LENGTH) {
            return fieldName + "长度不能超过" + DATA_ITEM_NAME_MAX_LENGTH;
        }
        return checkFormatDataItemName(dataItemName);
    }

    /**
     * Every rule name of the cell (separated by "、") must be one of the rules.
     */
    public static String checkDataRule(String value, List<RuleConfigVO> allRules) {
        for (String ruleName : value.split("、")) {
            boolean exists = allRules != null && allRules.stream().anyMatch(rule -> ruleName.equals(rule.getName()));
            if (!exists) {
                return "验证规则【" + ruleName + "】不存在";
            }
        }
        return null;
    }

    /**
     * Parses the data type cell into the data item's type, length and scale; a bad cell sets the column and the
     * message on errorCell.
     */
    public static ErrorCellInfo checkDataType(MetadataEntityDataItemDTO dataItem, String value, ErrorCellInfo errorCell, int columnIndex, String name) {
        if (value == null || value.trim().isEmpty()) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "不能为空");
            return errorCell;
        }
        Matcher matcher = DATA_TYPE_PATTERN.matcher(value);
        String type = matcher.matches() ? DATA_TYPES.stream().filter(item -> item.equalsIgnoreCase(matcher.group(1))).findFirst().orElse(null) : null;
        if (type == null) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "【" + value + "】不是有效的数据类型，可选：" + String.join("、", DATA_TYPES));
            return errorCell;
        }
        try {
            dataItem.setDataType(type);
            dataItem.setDataLength(getAndCheckDataLength(type, matcher.group(2)));
            String scale = matcher.group(3);
            dataItem.setDataScale(scale == null || scale.trim().isEmpty() ? 0 : getDataScale(dataItem, scale.trim(), name));
        } catch (IllegalArgumentException e) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + e.getMessage());
        }
        return errorCell;
    }

    /**
     * The scale: a non-negative integer, for Numeric not above the length.
     */
    public static Integer getDataScale(MetadataEntityDataItemDTO dataItem, String value, String name) {
        if (value == null || !NUMBER_PATTERN.matcher(value.trim()).matches()) {
            throw new IllegalArgumentException("的小数位数必须为非负整数");
        }
        int scale = Integer.parseInt(value.trim());
        Integer length = dataItem.getDataLength();
        if ("Numeric".equals(dataItem.getDataType()) && length != null && scale > length) {
            throw new IllegalArgumentException("的小数位数不能大于长度" + length);
        }
        return scale;
    }

    /**
     * The length of a type: a positive integer, required for String and Numeric, none for DateTime.
     */
    public static Integer getAndCheckDataLength(String dataType, String value) {
        if ("DateTime".equals(dataType)) {
            return null;
        }
        if (value == null || value.trim().isEmpty()) {
            if (LENGTH_REQUIRED_TYPES.contains(dataType)) {
                throw new IllegalArgumentException("的长度不能为空");
            }
            return null;
        }
        if (!NUMBER_PATTERN.matcher(value.trim()).matches() || Integer.parseInt(value.trim()) <= 0) {
            throw new IllegalArgumentException("的长度必须为正整数");
        }
        return Integer.parseInt(value.trim());
    }
}
