package com.prirera.dcbase.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import com.prirera.dcbase.dcconst.DCConst;
import org.springframework.beans.BeanUtils;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.ResAndDataUtil: only the members this service calls.
 * Reads through the resource-side supplier for DCConst.DataResourceCategory.RES and through the data-side supplier
 * otherwise, and copies each row, property by property, into a new object of the wanted type. A missing supplier
 * reads nothing.
 */
public class ResAndDataUtil {

    /**
     * The copied row, or null when there is none.
     */
    public static <T> T simpleGet(Integer dataCategory, Supplier<?> resSupplier, Supplier<?> dataSupplier, Supplier<T> creator) {
        Supplier<?> supplier = Objects.equals(DCConst.DataResourceCategory.RES, dataCategory) ? resSupplier : dataSupplier;
        Object row = supplier == null ? null : supplier.get();
        return row == null ? null : copy(row, creator);
    }

    /**
     * The copied rows; an empty list when there are none.
     */
    public static <T> List<T> simpleGetList(Integer dataCategory, Supplier<? extends List<?>> resSupplier,
                                            Supplier<? extends List<?>> dataSupplier, Supplier<T> creator) {
        Supplier<? extends List<?>> supplier = Objects.equals(DCConst.DataResourceCategory.RES, dataCategory) ? resSupplier : dataSupplier;
        List<?> rows = supplier == null ? null : supplier.get();
        List<T> result = new ArrayList<>();
        if (rows != null) {
            for (Object row : rows) {
                result.add(row == null ? null : copy(row, creator));
            }
        }
        return result;
    }

    private static <T> T copy(Object row, Supplier<T> creator) {
        T target = creator.get();
        BeanUtils.copyProperties(row, target);
        return target;
    }
}
