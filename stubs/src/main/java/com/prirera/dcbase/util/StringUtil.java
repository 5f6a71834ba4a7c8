package com.prirera.dcbase.util;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.StringUtil: only the members this service calls.
 */
public class StringUtil {

    /**
     * How often a name is already taken in the list, as itself or numbered "name(n)": the number to give the new
     * copy, 0 when the name is free. The count is raised while "name(count)" is taken as well.
     */
    public static int getRepeatStrCount(List<String> names, String name) {
        if (names == null || name == null || !names.contains(name)) {
            return 0;
        }
        String prefix = name + "(";
        int count = 0;
        for (String item : names) {
            if (name.equals(item) || (item != null && item.startsWith(prefix) && item.endsWith(")")
                    && item.substring(prefix.length(), item.length() - 1).matches("\\d+"))) {
                count++;
            }
        }
        while (names.contains(prefix + count + ")")) {
            count++;
        }
        return count;
    }
}
