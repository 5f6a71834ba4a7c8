package com.prirera.core.service.listdelete;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.query.impl.QueryImpl;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.core.service.listdelete.ListDeleteUtil: only the members this service calls.
 */
public class ListDeleteUtil {

    private static final String DEFAULT_KEY = "id";

    private static final int IN = 80;

    private static final int NOT_IN = 90;

    private static final int OR = 1;

    /**
     * The where condition of the rows the model selects, with leading and trailing space and no leading
     * "and": "deleteField in (selectKeys)" (matching nothing when there are none), or with selectAll the
     * filter conditions and "deleteField not in (deselectKeys)"; "" when selectAll limits nothing (all rows).
     * deleteField defaults to "id"; names are quoted for the database type.
     */
    public static ResultEntity<String> getListDeleteWhere(ListDeleteModelDTO listDeleteModel, String dbType) {
        try {
            String key = QueryImpl.fieldSql(listDeleteModel.getDeleteField() == null ? DEFAULT_KEY : listDeleteModel.getDeleteField(), dbType, true);
            if (!listDeleteModel.isSelectAll()) {
                return ResultEntity.successMessage(" " + keysSql(key, listDeleteModel.getSelectKeys(), false, dbType) + " ");
            }
            List<String> parts = new ArrayList<>();
            if (listDeleteModel.getFilterModel() != null) {
                String filter = QueryImpl.getFilterSql(listDeleteModel.getFilterModel(), dbType, true, false);
                if (!filter.isEmpty()) {
                    parts.add(filter.trim());
                }
            }
            if (listDeleteModel.getDeselectKeys() != null && !listDeleteModel.getDeselectKeys().isEmpty()) {
                parts.add(keysSql(key, listDeleteModel.getDeselectKeys(), true, dbType));
            }
            return ResultEntity.successMessage(parts.isEmpty() ? "" : " " + String.join(" and ", parts) + " ");
        } catch (IllegalArgumentException e) {
            return ResultEntity.errorMessage(-1, e.getMessage());
        }
    }

    /**
     * The model as a query on its key field (fieldName, of fieldType): "in selectKeys", or with selectAll its
     * filter model and "not in deselectKeys"; obj null when selectAll limits nothing (all rows).
     */
    public static ResultEntity<QueryModelDTO> getListDeleteQuery(ListDeleteModelDTO listDeleteModel, String dbType) {
        FilterModelDTO filterModel;
        if (!listDeleteModel.isSelectAll()) {
            filterModel = new FilterModelDTO();
            filterModel.setFilterGroupModel(new ArrayList<>());
            filterModel.getFilterGroupModel().add(group(keyField(listDeleteModel, IN, listDeleteModel.getSelectKeys())));
        } else {
            boolean hasDeselect = listDeleteModel.getDeselectKeys() != null && !listDeleteModel.getDeselectKeys().isEmpty();
            filterModel = listDeleteModel.getFilterModel();
            if (hasDeselect) {
                FilterFieldDTO notIn = keyField(listDeleteModel, NOT_IN, listDeleteModel.getDeselectKeys());
                filterModel = filterModel == null ? null : andCondition(filterModel, notIn);
                if (filterModel == null) {
                    filterModel = new FilterModelDTO();
                    filterModel.setFilterGroupModel(new ArrayList<>());
                    filterModel.getFilterGroupModel().add(group(notIn));
                }
            }
            if (filterModel == null) {
                return ResultEntity.successMessage(null);
            }
        }
        QueryModelDTO queryModel = new QueryModelDTO();
        queryModel.setFilterModel(filterModel);
        return ResultEntity.successMessage(queryModel);
    }

    private static String keysSql(String key, List<Long> keys, boolean not, String dbType) {
        if (keys == null || keys.isEmpty()) {
            return not ? "1=1" : "1=2";
        }
        List<String> values = new ArrayList<>();
        for (Long id : keys) {
            values.add(QueryImpl.literal(id, dbType));
        }
        return key + (not ? " not in (" : " in (") + String.join(",", values) + ")";
    }

    private static FilterFieldDTO keyField(ListDeleteModelDTO listDeleteModel, int operation, List<Long> keys) {
        FilterFieldDTO field = new FilterFieldDTO();
        field.setFieldName(listDeleteModel.getFieldName());
        field.setFieldType(listDeleteModel.getFieldType());
        field.setOperationType(operation);
        field.setFieldValue(keys == null ? new ArrayList<Long>() : keys);
        return field;
    }

    private static FilterGroupModelDTO group(FilterFieldDTO... fields) {
        FilterGroupModelDTO group = new FilterGroupModelDTO();
        group.setFilterFields(new ArrayList<>());
        for (FilterFieldDTO field : fields) {
            group.getFilterFields().add(field);
        }
        return group;
    }

    /**
     * A new filter model meaning (filterModel AND condition). For an OR model the condition is added to each
     * AND group, and each field of an OR group becomes its own group with the condition.
     */
    private static FilterModelDTO andCondition(FilterModelDTO filterModel, FilterFieldDTO condition) {
        FilterModelDTO result = new FilterModelDTO();
        result.setLogicType(filterModel.getLogicType());
        result.setFilterGroupModel(new ArrayList<>());
        List<FilterGroupModelDTO> groups = filterModel.getFilterGroupModel() == null ? new ArrayList<>() : filterModel.getFilterGroupModel();
        if (!Integer.valueOf(OR).equals(filterModel.getLogicType())) {
            result.getFilterGroupModel().addAll(groups);
            result.getFilterGroupModel().add(group(condition));
            return result;
        }
        for (FilterGroupModelDTO group : groups) {
            List<FilterFieldDTO> fields = group.getFilterFields() == null ? new ArrayList<>() : group.getFilterFields();
            if (Integer.valueOf(OR).equals(group.getLogicType())) {
                for (FilterFieldDTO field : fields) {
                    result.getFilterGroupModel().add(group(field, condition));
                }
            } else {
                FilterGroupModelDTO andGroup = group(fields.toArray(new FilterFieldDTO[0]));
                andGroup.setLogicType(group.getLogicType());
                andGroup.getFilterFields().add(condition);
                result.getFilterGroupModel().add(andGroup);
            }
        }
        if (result.getFilterGroupModel().isEmpty()) {
            result.getFilterGroupModel().add(group(condition));
        }
        return result;
    }
}
