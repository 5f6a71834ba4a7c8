package com.prirera.data.resource.dao.collectiontool;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.service.query.impl.QueryImpl;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelDetailsPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelTemplatePO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.beans.BeanUtils;

import static com.prirera.core.dao.database.impl.BaseDaoImpl.column;
import static com.prirera.core.dao.database.impl.BaseDaoImpl.columnFields;
import static com.prirera.core.dao.database.impl.BaseDaoImpl.keyField;
import static com.prirera.core.dao.database.impl.BaseDaoImpl.table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SQL of the ICollectionToolDao statements that are built in Java.
 * <p>
 * Generic PO statements, with the naming rule of BaseDaoImpl (its helpers): the table is "dc_" + the snake case of the PO class
 * name without "PO", the columns are the snake case of the fields (superclass fields first), the key is the first
 * field declared in the PO class itself. Values are #{} parameters.
 * <p>
 * Grid queries: the filter, sort and paging text of the query model (IQuery, MariaDB, column names), after the
 * table's own order when the model has no sort.
 */
public class CollectionToolSqlProvider {

    private static final String DB_TYPE = "mysql";

    public static String addEntity(Object entity) {
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Field field : columnFields(entity.getClass())) {
            columns.add(quote(column(field)));
            values.add("#{" + field.getName() + "}");
        }
        return "insert into " + quote(table(entity.getClass())) + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", values) + ")";
    }

    public static String updateEntity(Object entity) {
        Field key = keyField(entity.getClass());
        List<String> sets = new ArrayList<>();
        for (Field field : columnFields(entity.getClass())) {
            if (!field.equals(key)) {
                sets.add(quote(column(field)) + " = #{" + field.getName() + "}");
            }
        }
        return "update " + quote(table(entity.getClass())) + " set " + String.join(", ", sets) + " where "
                + quote(column(key)) + " = #{" + key.getName() + "}";
    }

    public static String delEntityById(Map<String, Object> params) {
        Class<?> type = (Class<?>) params.get("type");
        return "delete from " + quote(table(type)) + " where " + quote(column(keyField(type))) + " = #{id}";
    }

    public static String getCollectionTemplates(DCQueryModelDTO queryModelDTO) {
        return gridQuery(ExcelTemplatePO.class, queryModelDTO, "template_order", 1);
    }

    public static String selectExcelSheets(DCQueryModelDTO queryModelDTO) {
        return gridQuery(ExcelSheetPO.class, queryModelDTO, "sheet_order", 1);
    }

    public static String getExcelDetails(DCQueryModelDTO queryModelDTO) {
        return gridQuery(ExcelDetailsPO.class, queryModelDTO, "record_date_time", 0);
    }

    public static String selectFormTemplates(DCQueryModelDTO queryModelDTO) {
        return gridQuery(FormTemplatePO.class, queryModelDTO, "order", 1);
    }

    /**
     * select * from the table of the PO, with the conditions, order and paging of the query model; without sort
     * models it is sorted by defaultOrder (sortType 1 ascending, 0 descending).
     */
    private static String gridQuery(Class<?> type, DCQueryModelDTO queryModelDTO, String defaultOrder, int sortType) {
        QueryModelDTO queryModel = new QueryModelDTO();
        BeanUtils.copyProperties(queryModelDTO, queryModel);
        if (queryModel.getSortModels() == null || queryModel.getSortModels().isEmpty()) {
            SortModelDTO sortModel = new SortModelDTO();
            sortModel.setFieldName(defaultOrder);
            sortModel.setSortType(sortType);
            queryModel.setSortModels(Collections.singletonList(sortModel));
        }
        ResultEntity<String> text = new QueryImpl().getWhereSqlStr(queryModel, DB_TYPE, true, true);
        if (!Integer.valueOf(0).equals(text.getCode())) {
            throw new IllegalArgumentException(text.getMsg());
        }
        // the text starts with the conditions only when the model has a filter model
        return "select * from " + quote(table(type)) + " where 1 = 1"
                + (queryModel.getFilterModel() != null ? " and " : " ") + text.getObj();
    }

    private static String quote(String name) {
        return "`" + name + "`";
    }
}
