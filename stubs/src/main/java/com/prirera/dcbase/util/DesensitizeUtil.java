package com.prirera.dcbase.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.prirera.data.center.entity.vo.desensitse.DesensitseRule;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.DesensitizeUtil: only the members this service calls.
 * <p>
 * Holds the masking rules of all tables (table id -> rules), loaded at start and kept up to date by
 * DataDesensitizeServiceImpl, and applies rules to values. A rule masks one field (fileldName): starting at offset
 * characters from the start (offsetDirection 0) or from the end (offsetDirection 1), coverLength characters
 * (-1: all the rest) are replaced by coverValue.
 */
public class DesensitizeUtil {

    private static final int FROM_END = 1;

    private static Map<Long, List<DesensitseRule>> desensitizeMap = new HashMap<>();

    public static Map<Long, List<DesensitseRule>> getDesensitizeMap() {
        return desensitizeMap;
    }

    public static void setDesensitizeMap(HashMap<Long, List<DesensitseRule>> map) {
        desensitizeMap = map;
    }

    /**
     * Masks the rows of a table with the cached rules of that table; rows of a table without rules are returned as
     * they are.
     */
    public static List<Map> commonDesensitise(Long tableId, List<Map> dataList) {
        List<DesensitseRule> rules = desensitizeMap.get(tableId);
        if (rules == null || rules.isEmpty() || dataList == null) {
            return dataList;
        }
        for (Map row : dataList) {
            maskRow(row, rules);
        }
        return dataList;
    }

    public static List<Map<String, Object>> commonDesensitse(List<DesensitseRule> rules, List<Map<String, Object>> dataList) {
        if (rules == null || rules.isEmpty() || dataList == null) {
            return dataList;
        }
        for (Map<String, Object> row : dataList) {
            maskRow(row, rules);
        }
        return dataList;
    }

    public static String commonDisplay(String value, DesensitseRule rule) {
        if (value == null || rule == null) {
            return value;
        }
        Integer offsetValue = rule.getOffset();
        Integer directionValue = rule.getOffsetDirection();
        Integer coverLengthValue = rule.getCoverLength();
        String coverValue = rule.getCoverValue() == null ? "" : rule.getCoverValue();
        int length = value.length();
        int offset = Math.min(Math.max(offsetValue == null ? 0 : offsetValue, 0), length);
        int coverLength = coverLengthValue == null || coverLengthValue < 0 ? length - offset : Math.min(coverLengthValue, length - offset);
        int start;
        int end;
        if (directionValue != null && directionValue == FROM_END) {
            end = length - offset;
            start = end - coverLength;
        } else {
            start = offset;
            end = start + coverLength;
        }
        return value.substring(0, start) + coverValue + value.substring(end);
    }

    @SuppressWarnings("unchecked")
    private static void maskRow(Map row, List<DesensitseRule> rules) {
        for (DesensitseRule rule : rules) {
            String field = rule.getFileldName();
            if (field == null) {
                continue;
            }
            Object key = null;
            for (Object column : new ArrayList<>(row.keySet())) {
                if (column != null && field.equalsIgnoreCase(column.toString())) {
                    key = column;
                    break;
                }
            }
            if (key != null && row.get(key) != null) {
                row.put(key, commonDisplay(row.get(key).toString(), rule));
            }
        }
    }
}
