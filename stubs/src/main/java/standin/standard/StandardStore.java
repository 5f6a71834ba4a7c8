package standin.standard;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.dcbase.database.SessionFactoryManager;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.DataCategoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import standin.Seed;

/**
 * Stand-in for the data of the metadata-standard service mispt-dc-standard: data sources, metadata types, data
 * items and their types, code tables with their items, rules and rule instances, element configs (the element
 * templates of the categories DataEntity, ResEntity, DataField, ResField) and metadata classes, field page configs,
 * tags and tag relations, versions, entities and their fields. All but entities and fields are held in memory,
 * seeded from the section "standard" of standin/seed.json, and changed by the calls; new ids come from one AtomicLong
 * that starts above the seeded ids (at the current time in milliseconds, so they do not meet the small ids of the
 * platform tables). The controllers of this package work on it under its lock ({@link #locked}).
 * <p>
 * Entities and fields are kept where the running platform keeps them, in the tables dc_metadata_entity and
 * dc_metadata_entity_info_item of the database of the platform a call names (the rows IMetadataDao of the service
 * reads and writes): each element value in the column {@link #ENTITY_COLUMNS} or {@link #FIELD_COLUMNS} maps it to,
 * the element values without a column in memory ({@link #extraValues}). Read, an entity is {id, directoryId,
 * businessId, dataCategory, isMasterEntity, platCode, values: element name -> value}; a field is {id, entityId,
 * directoryId, businessId, dataCategory, platCode, values: column -> value}, its values being the row that
 * getFieldsQuery answers (lzdc_sys_id, lzdc_sys_entity_id, lzdc_sys_directory_id, lzdc_sys_business_id and the
 * element values). Element values are text; times are "yyyy-MM-dd HH:mm:ss".
 * <p>
 * The business database a seeded data source of type mysql names is created (if missing) when the store starts, so
 * that each seeded data source resolves to a working connection.
 */
@Component
public class StandardStore {

    private static final Logger log = LoggerFactory.getLogger(StandardStore.class);

    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    final List<JSONObject> dataSources;
    final List<JSONObject> metadataTypes;
    final List<JSONObject> dataItemTypes;
    final Map<Long, JSONObject> dataItems = new LinkedHashMap<>();
    final List<JSONObject> codeTables;
    final List<JSONObject> codeItems;
    final List<JSONObject> rules;
    /** Field (or data item) id -> its rule instances {ruleId, ruleConfig}. */
    final Map<Long, List<JSONObject>> ruleInstances = new HashMap<>();
    final List<JSONObject> elementConfigs;
    final List<JSONObject> metadataClasses;
    final List<JSONObject> fieldPageConfigs;
    final List<JSONObject> tags;
    final List<JSONObject> tagRelations;
    final List<JSONObject> versions;
    /** Metadata properties saved by saveDataFieldMetadataProperty. */
    final List<JSONObject> properties = new ArrayList<>();
    /** Entity or field id -> its element values that have no column. */
    final Map<Long, JSONObject> extraValues = new HashMap<>();

    /** Entity element name -> its column of dc_metadata_entity, as MetadataManager maps them. */
    static final Map<String, String> ENTITY_COLUMNS = columns("lzdc_sys_directory_id", "directory_id",
            "lzdc_sys_entity_name", "entity_name", "lzdc_sys_entity_code", "entity_code", "lzdc_sys_entity_description", "description",
            "lzdc_sys_database", "data_source_id", "lzdc_sys_physical_table_name", "entity_table_name",
            "lzdc_sys_entity_res_tag", "entity_res_tag", "lzdc_sys_entity_ai_analysis", "entity_ai_analysis",
            "lzdc_sys_ref_entity_id", "ref_entity_id", "lzdc_sys_ref_biz_entity_id", "ref_biz_entity_id",
            "lzdc_sys_ref_entity_version", "ref_entity_version", "lzdc_sys_is_exist_new_version", "is_exist_new_version",
            "lzdc_sys_is_reedit", "is_reedit", "lzdc_sys_is_delete", "is_delete", "lzdc_sys_expand1", "expand1",
            "lzdc_sys_expand7", "expand7", "lzdc_sys_expand8", "expand8", "lzdc_sys_create_time", "create_time",
            "lzdc_sys_update_time", "update_time");

    /** Field element name -> its column of dc_metadata_entity_info_item, as MetadataManager maps them. */
    static final Map<String, String> FIELD_COLUMNS = columns("lzdc_sys_entity_id", "entity_id",
            "lzdc_sys_business_id", "business_id", "lzdc_sys_serial_number", "info_item_order", "lzdc_sys_field_code", "info_item_code",
            "lzdc_sys_field_name", "info_item_name", "lzdc_sys_physical_field_name", "data_item_name", "lzdc_sys_data_type", "data_type",
            "lzdc_sys_data_length", "data_length", "lzdc_sys_data_scale", "data_scale", "lzdc_sys_is_biz_primary_key", "is_primary_key",
            "lzdc_sys_is_required", "is_required", "lzdc_sys_data_item_id", "data_item_id", "lzdc_sys_data_item_code", "data_item_code",
            "lzdc_sys_data_range", "data_range", "lzdc_sys_data_range_config", "data_range_config", "lzdc_sys_data_rule", "data_rule",
            "lzdc_sys_data_rule_description", "data_rule_description", "lzdc_sys_description", "description",
            "lzdc_sys_sync_status", "info_item_status", "lzdc_sys_is_reference", "is_reference", "lzdc_sys_version", "version",
            "lzdc_sys_ref_field_id", "ref_field_id", "lzdc_sys_ref_biz_field_id", "ref_biz_field_id",
            "lzdc_sys_ref_field_version", "ref_field_version", "lzdc_sys_is_reedit", "is_reedit",
            "lzdc_sys_is_exist_new_version", "is_exist_new_version", "lzdc_sys_show_in_browse", "show_in_browse",
            "lzdc_sys_show_in_edit", "show_in_edit", "lzdc_sys_is_delete", "is_delete", "lzdc_sys_create_time", "create_time",
            "lzdc_sys_update_time", "update_time");

    private final Environment environment;
    private final Map<String, JdbcTemplate> databases = new ConcurrentHashMap<>();
    private final AtomicLong ids;

    public StandardStore(Environment environment) {
        this.environment = environment;
        JSONObject seed = JSON.parseObject(Seed.section("standard").toJSONString(), Feature.OrderedField);
        dataSources = list(seed, "dataSources");
        metadataTypes = list(seed, "metadataTypes");
        dataItemTypes = list(seed, "dataItemTypes");
        for (JSONObject item : list(seed, "dataItems")) {
            dataItems.put(item.getLong("dataItemId"), item);
        }
        codeTables = list(seed, "codeTables");
        codeItems = list(seed, "codeItems");
        rules = list(seed, "rules");
        elementConfigs = list(seed, "elementConfigs");
        metadataClasses = list(seed, "metadataClasses");
        fieldPageConfigs = list(seed, "fieldPageConfigs");
        tags = list(seed, "tags");
        tagRelations = list(seed, "tagRelations");
        versions = list(seed, "versions");
        long maxSeedId = maxLong(JSON.toJSONString(seed));
        ids = new AtomicLong(Math.max(System.currentTimeMillis(), maxSeedId + 1));
        for (JSONObject dataSource : dataSources) {
            if ("mysql".equalsIgnoreCase(dataSource.getString("type"))) {
                createMysqlDatabase(dataSource);
            }
        }
    }

    public synchronized <T> T locked(Supplier<T> work) {
        return work.get();
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    // ----- conversions

    static <T> T toVO(JSONObject json, Class<T> type) {
        return json == null ? null : JSON.toJavaObject(json, type);
    }

    static <T> List<T> toVOs(Collection<JSONObject> jsons, Class<T> type) {
        return jsons.stream().map(json -> toVO(json, type)).collect(Collectors.toList());
    }

    /** A request object as JSON (property name -> value). */
    static JSONObject json(Object object) {
        return object == null ? new JSONObject(true) : (JSONObject) JSON.toJSON(object);
    }

    static JSONObject copy(JSONObject json) {
        return JSON.parseObject(json.toJSONString(), Feature.OrderedField);
    }

    static Long lng(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean sameId(Object a, Object b) {
        Long left = lng(a);
        return left != null && left.equals(lng(b));
    }

    static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(TIME_FORMAT).format((Date) value);
        }
        return value.toString();
    }

    static String now() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    // ----- element templates

    /** The element templates of a category code (DataEntity, ResEntity, DataField, ResField), as fresh copies. */
    List<JSONObject> templates(String categoryCode) {
        return elementConfigs.stream()
                .filter(element -> element.getJSONArray("categoryCodes") != null && element.getJSONArray("categoryCodes").contains(categoryCode))
                .map(StandardStore::copy)
                .collect(Collectors.toList());
    }

    List<JSONObject> templates(Integer dataCategory, Integer useType) {
        return templates(DataCategoryUtil.getCategoryCode(dataCategory, useType));
    }

    List<MetadataItemVO> items(List<JSONObject> templates, Map<String, Object> values) {
        List<MetadataItemVO> items = new ArrayList<>();
        for (JSONObject template : templates) {
            MetadataItemVO item = toVO(template, MetadataItemVO.class);
            if (values != null && values.containsKey(item.getElementName())) {
                item.setElementValue(text(values.get(item.getElementName())));
            }
            items.add(item);
        }
        return items;
    }

    // ----- entities and fields: the tables dc_metadata_entity and dc_metadata_entity_info_item of the platform

    /** The database of a platform (the service's settings data-center.datasource.&lt;code&gt;, or their defaults). */
    JdbcTemplate jdbc(String platCode) {
        return databases.computeIfAbsent(platCode, code -> new JdbcTemplate(SessionFactoryManager.createDataSource(environment, code)));
    }

    JSONObject entity(String platCode, Long entityId) {
        return entityId == null ? null : entities(platCode, null, "entity_id = ?", entityId).stream().findFirst().orElse(null);
    }

    /**
     * The entities of the platform and data category (any when null; none is taken as DATA) that pass the condition
     * (? parameters), the master ones first.
     */
    List<JSONObject> entities(String platCode, Integer dataCategory, String where, Object... args) {
        List<Object> params = new ArrayList<>(Arrays.asList(dataCategory, DCConst.DataResourceCategory.DATA, dataCategory));
        params.addAll(Arrays.asList(args));
        return jdbc(platCode).queryForList("select * from dc_metadata_entity where (? is null or coalesce(data_category, ?) = ?) and "
                + where + " order by is_master_entity desc, create_time, entity_id", params.toArray()).stream().map(row -> {
                    JSONObject entity = new JSONObject(true);
                    entity.put("id", lng(row.get("entity_id")));
                    entity.put("directoryId", lng(row.get("directory_id")));
                    entity.put("businessId", lng(row.get("business_id")));
                    entity.put("dataCategory", row.get("data_category") == null ? DCConst.DataResourceCategory.DATA : row.get("data_category"));
                    entity.put("isMasterEntity", row.get("is_master_entity"));
                    entity.put("platCode", platCode);
                    JSONObject values = values(row, ENTITY_COLUMNS, entity.getLong("id"));
                    values.put("lzdc_sys_id", text(entity.get("id")));
                    entity.put("values", values);
                    return entity;
                }).collect(Collectors.toList());
    }

    /** The entity of a directory on a platform (its master entity, else the first saved one), in a category (any when null). */
    JSONObject entityOfDirectory(Long directoryId, Integer dataCategory, String platCode) {
        return entities(platCode, dataCategory, "directory_id = ?", directoryId).stream().findFirst().orElse(null);
    }

    void saveEntity(JSONObject entity) {
        Map<String, Object> own = new LinkedHashMap<>();
        own.put("business_id", entity.get("businessId"));
        own.put("data_category", entity.get("dataCategory"));
        own.put("is_master_entity", entity.get("isMasterEntity"));
        write(entity.getString("platCode"), "dc_metadata_entity", "entity_id", entity.getLong("id"), own, ENTITY_COLUMNS, values(entity));
    }

    /** Deletes the entity with its fields. */
    boolean deleteEntity(String platCode, Long entityId) {
        jdbc(platCode).queryForList("select info_item_id from dc_metadata_entity_info_item where entity_id = ?", Long.class, entityId)
                .forEach(extraValues::remove);
        jdbc(platCode).update("delete from dc_metadata_entity_info_item where entity_id = ?", entityId);
        extraValues.remove(entityId);
        return jdbc(platCode).update("delete from dc_metadata_entity where entity_id = ?", entityId) > 0;
    }

    JSONObject values(JSONObject record) {
        return record.getJSONObject("values");
    }

    MetadataEntityWithElementVO entityVO(JSONObject entity) {
        if (entity == null) {
            return null;
        }
        MetadataEntityWithElementVO vo = new MetadataEntityWithElementVO();
        vo.setId(entity.getLong("id"));
        vo.setDirectoryId(entity.getLong("directoryId"));
        vo.setBusinessId(entity.getLong("businessId"));
        vo.setMetadata(items(templates(entity.getInteger("dataCategory"), DCConst.DataResourceUseType.ENTITY), values(entity)));
        return vo;
    }

    MetadataFieldWithElementVO fieldVO(JSONObject field) {
        MetadataFieldWithElementVO vo = new MetadataFieldWithElementVO();
        vo.setId(field.getLong("id"));
        vo.setEntityId(field.getLong("entityId"));
        vo.setBusinessId(field.getLong("businessId"));
        vo.setMetadata(items(templates(field.getInteger("dataCategory"), DCConst.DataResourceUseType.FIELD), values(field)));
        return vo;
    }

    JSONObject field(String platCode, Long id) {
        return id == null ? null : fields(platCode, "i.info_item_id = ?", id).stream().findFirst().orElse(null);
    }

    /**
     * The fields of the platform that pass the condition on the item i (? parameters), in the order they were
     * saved; directory and data category are their entity's.
     */
    List<JSONObject> fields(String platCode, String where, Object... args) {
        return jdbc(platCode).queryForList("select i.*, e.directory_id as entity_directory_id, e.data_category as entity_data_category"
                + " from dc_metadata_entity_info_item i left join dc_metadata_entity e on e.entity_id = i.entity_id where " + where
                + " order by i.create_time, i.info_item_id", args).stream().map(row -> {
                    JSONObject field = new JSONObject(true);
                    field.put("id", lng(row.get("info_item_id")));
                    field.put("entityId", lng(row.get("entity_id")));
                    field.put("businessId", lng(row.get("business_id")));
                    field.put("dataCategory", row.get("entity_data_category") == null ? DCConst.DataResourceCategory.DATA : row.get("entity_data_category"));
                    field.put("platCode", platCode);
                    JSONObject values = values(row, FIELD_COLUMNS, field.getLong("id"));
                    field.put("directoryId", row.get("entity_directory_id") != null ? lng(row.get("entity_directory_id")) : lng(values.get("lzdc_sys_directory_id")));
                    values.put("lzdc_sys_id", field.getLong("id"));
                    values.put("lzdc_sys_entity_id", field.getLong("entityId"));
                    values.put("lzdc_sys_directory_id", field.getLong("directoryId"));
                    values.put("lzdc_sys_business_id", field.getLong("businessId"));
                    field.put("values", values);
                    return field;
                }).collect(Collectors.toList());
    }

    List<JSONObject> fieldsOfEntity(String platCode, Long entityId) {
        return fields(platCode, "i.entity_id = ?", entityId);
    }

    void deleteFields(String platCode, List<Long> ids) {
        for (Long id : ids) {
            jdbc(platCode).update("delete from dc_metadata_entity_info_item where info_item_id = ?", id);
            extraValues.remove(id);
        }
    }

    /**
     * Creates or changes a field: the given element values are put over the stored ones (over the template
     * defaults for a new field), then its id columns are set.
     */
    JSONObject saveField(Long id, Long businessId, Long entityId, Long directoryId, Integer dataCategory, String platCode,
                         Map<String, Object> newValues) {
        JSONObject field = field(platCode, id);
        if (field == null) {
            field = new JSONObject(true);
            field.put("id", id == null ? nextId() : id);
            JSONObject values = new JSONObject(true);
            for (JSONObject template : templates(dataCategory, DCConst.DataResourceUseType.FIELD)) {
                values.put(template.getString("elementName"), template.getString("elementValue"));
            }
            field.put("values", values);
            field.put("dataCategory", dataCategory);
            field.put("platCode", platCode);
        }
        JSONObject values = values(field);
        values.putAll(newValues);
        if (entityId != null) {
            field.put("entityId", entityId);
        }
        if (directoryId != null) {
            field.put("directoryId", directoryId);
        }
        if (businessId != null) {
            field.put("businessId", businessId);
        } else if (field.get("businessId") == null) {
            field.put("businessId", lng(values.get("lzdc_sys_business_id")) != null ? lng(values.get("lzdc_sys_business_id")) : nextId());
        }
        if (field.get("entityId") == null) {
            field.put("entityId", lng(values.get("lzdc_sys_entity_id")));
        }
        if (field.get("directoryId") == null) {
            field.put("directoryId", lng(values.get("lzdc_sys_directory_id")));
        }
        if (field.get("directoryId") == null) {
            JSONObject entity = entity(platCode, field.getLong("entityId"));
            field.put("directoryId", entity == null ? null : entity.getLong("directoryId"));
        }
        values.put("lzdc_sys_id", field.getLong("id"));
        values.put("lzdc_sys_entity_id", field.getLong("entityId"));
        values.put("lzdc_sys_directory_id", field.getLong("directoryId"));
        values.put("lzdc_sys_business_id", field.getLong("businessId"));
        if (values.get("lzdc_sys_create_time") == null) {
            values.put("lzdc_sys_create_time", now());
        }
        values.put("lzdc_sys_update_time", now());
        write(platCode, "dc_metadata_entity_info_item", "info_item_id", field.getLong("id"), new LinkedHashMap<>(), FIELD_COLUMNS, values);
        return field;
    }

    /** The element values of a row: those of the columns, then those kept in memory. */
    private JSONObject values(Map<String, Object> row, Map<String, String> columns, Long id) {
        JSONObject values = new JSONObject(true);
        columns.forEach((element, column) -> values.put(element, text(row.get(column))));
        values.putAll(extraValues.getOrDefault(id, new JSONObject()));
        return values;
    }

    /**
     * Writes (inserts or updates) the row of a record: its own columns and those of its element values (an empty
     * value as null); the element values without a column are kept in memory. The other columns stay as they are.
     */
    private void write(String platCode, String table, String idColumn, Long id, Map<String, Object> row,
                       Map<String, String> columns, JSONObject values) {
        JSONObject extra = new JSONObject(true);
        values.forEach((element, value) -> {
            if (columns.containsKey(element)) {
                row.put(columns.get(element), "".equals(value) ? null : value);
            } else if (!"lzdc_sys_id".equals(element)) {
                extra.put(element, value);
            }
        });
        extraValues.put(id, extra);
        List<Object> args = new ArrayList<>(row.values());
        args.add(id);
        if (jdbc(platCode).update("update " + table + " set " + row.keySet().stream().map(column -> column + " = ?")
                .collect(Collectors.joining(", ")) + " where " + idColumn + " = ?", args.toArray()) == 0) {
            row.put(idColumn, id);
            row.values().removeIf(Objects::isNull);
            jdbc(platCode).update("insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
                    + row.keySet().stream().map(column -> "?").collect(Collectors.joining(", ")) + ")", row.values().toArray());
        }
    }

    private static Map<String, String> columns(String... elementAndColumn) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (int i = 0; i < elementAndColumn.length; i += 2) {
            columns.put(elementAndColumn[i], elementAndColumn[i + 1]);
        }
        return columns;
    }

    // ----- query models on records (property name -> value)

    /**
     * Whether the record passes the filter model. Operation codes as in the query models of the platform (10
     * contains, 20 equal, 30 not equal, 40 greater, 50 greater or equal, 60 less, 70 less or equal, 80 in, 90 not
     * in, 100 is null, 110 is not null, 120 starts with, 130 ends with, 140 does not contain); logic type 1 joins
     * with OR, any other with AND. A field name is looked up as given, then in camel case (data_item_id ->
     * dataItemId); a condition on a name the record does not hold is left out.
     */
    static boolean matches(Map<String, Object> record, FilterModelDTO filterModel) {
        if (filterModel == null || filterModel.getFilterGroupModel() == null || filterModel.getFilterGroupModel().isEmpty()) {
            return true;
        }
        boolean or = Integer.valueOf(1).equals(filterModel.getLogicType());
        Boolean result = null;
        for (FilterGroupModelDTO group : filterModel.getFilterGroupModel()) {
            if (group == null || group.getFilterFields() == null || group.getFilterFields().isEmpty()) {
                continue;
            }
            boolean groupOr = Integer.valueOf(1).equals(group.getLogicType());
            Boolean groupResult = null;
            for (FilterFieldDTO field : group.getFilterFields()) {
                String key = key(record, field.getFieldName());
                if (key == null) {
                    continue;
                }
                boolean pass = condition(record.get(key), field.getOperationType(), field.getFieldValue());
                groupResult = groupResult == null ? pass : (groupOr ? groupResult || pass : groupResult && pass);
            }
            if (groupResult != null) {
                result = result == null ? groupResult : (or ? result || groupResult : result && groupResult);
            }
        }
        return result == null || result;
    }

    private static String key(Map<String, Object> record, String fieldName) {
        if (fieldName == null) {
            return null;
        }
        if (record.containsKey(fieldName)) {
            return fieldName;
        }
        StringBuilder camel = new StringBuilder();
        boolean upper = false;
        for (char c : fieldName.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                camel.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return record.containsKey(camel.toString()) ? camel.toString() : null;
    }

    private static boolean condition(Object value, Integer operation, Object target) {
        String text = value == null ? "" : text(value);
        String targetText = target == null ? "" : text(target);
        switch (operation == null ? 20 : operation) {
            case 10:
                return text.contains(targetText);
            case 30:
                return value != null && !same(value, target);
            case 40:
                return value != null && compare(value, target) > 0;
            case 50:
                return value != null && compare(value, target) >= 0;
            case 60:
                return value != null && compare(value, target) < 0;
            case 70:
                return value != null && compare(value, target) <= 0;
            case 80:
                return values(target).stream().anyMatch(item -> same(value, item));
            case 90:
                return values(target).stream().noneMatch(item -> same(value, item));
            case 100:
                return text.isEmpty();
            case 110:
                return !text.isEmpty();
            case 120:
                return text.startsWith(targetText);
            case 130:
                return text.endsWith(targetText);
            case 140:
                return !text.contains(targetText);
            default:
                return same(value, target);
        }
    }

    private static Collection<?> values(Object target) {
        if (target instanceof Collection) {
            return (Collection<?>) target;
        }
        if (target instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) target);
        }
        if (target instanceof String && ((String) target).contains(",")) {
            return java.util.Arrays.asList(((String) target).split(","));
        }
        return target == null ? new ArrayList<>() : java.util.Collections.singletonList(target);
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        BigDecimal left = number(a);
        BigDecimal right = number(b);
        if (left != null && right != null) {
            return left.compareTo(right) == 0;
        }
        return text(a).equals(text(b));
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal left = number(a);
        BigDecimal right = number(b);
        if (left != null && right != null) {
            return left.compareTo(right);
        }
        return text(a).compareTo(text(b));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return null;
        }
        try {
            return new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Filters, sorts (sort type 1 ascending, 0 descending) and pages (page index from 0, when a page size is set). */
    static <R extends Map<String, Object>> List<R> query(List<R> records, QueryModelDTO queryModel) {
        if (queryModel == null) {
            return records;
        }
        List<R> result = records.stream().filter(record -> matches(record, queryModel.getFilterModel())).collect(Collectors.toList());
        if (queryModel.getSortModels() != null && !queryModel.getSortModels().isEmpty()) {
            Comparator<R> order = null;
            for (SortModelDTO sortModel : queryModel.getSortModels()) {
                Comparator<R> one = (x, y) -> {
                    String k = sortModel.getFieldName();
                    Object a = key(x, k) == null ? null : x.get(key(x, k));
                    Object b = key(y, k) == null ? null : y.get(key(y, k));
                    return compare(a, b);
                };
                if (Integer.valueOf(0).equals(sortModel.getSortType())) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            result.sort(order);
        }
        Integer pageSize = queryModel.getPageSize();
        Integer pageIndex = queryModel.getPageIndex();
        if (pageSize != null && pageSize > 0 && pageIndex != null && pageIndex >= 0) {
            int from = Math.min(result.size(), pageIndex * pageSize);
            result = new ArrayList<>(result.subList(from, Math.min(result.size(), from + pageSize)));
        }
        return result;
    }

    /** The ids a list-delete model chooses among all ids: all but the deselected ones, or the selected ones. */
    static List<Long> choose(Collection<Long> allIds, ListDeleteModelDTO model) {
        if (model == null) {
            return new ArrayList<>();
        }
        if (model.isSelectAll()) {
            List<Long> deselected = model.getDeselectKeys() == null ? new ArrayList<>() : model.getDeselectKeys();
            return allIds.stream().filter(id -> deselected.stream().noneMatch(key -> sameId(key, id))).collect(Collectors.toList());
        }
        List<Long> selected = model.getSelectKeys() == null ? new ArrayList<>() : model.getSelectKeys();
        return allIds.stream().filter(id -> selected.stream().anyMatch(key -> sameId(key, id))).collect(Collectors.toList());
    }

    // ----- seed

    private static List<JSONObject> list(JSONObject seed, String name) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = seed.getJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static long maxLong(String json) {
        long max = 0;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(":\\s*(\\d{1,18})\\b").matcher(json);
        while (matcher.find()) {
            max = Math.max(max, Long.parseLong(matcher.group(1)));
        }
        return max;
    }

    private static void createMysqlDatabase(JSONObject dataSource) {
        String url = "jdbc:mariadb://" + dataSource.getString("ipName") + ":" + dataSource.getInteger("port") + "/";
        try (Connection connection = DriverManager.getConnection(url, dataSource.getString("user"), plainPassword(dataSource));
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS `" + dataSource.getString("dbName").replace("`", "``")
                    + "` DEFAULT CHARACTER SET utf8mb4");
        } catch (SQLException e) {
            log.warn("The database {} of the data source {} can not be created: {}", dataSource.getString("dbName"),
                    dataSource.get("id"), e.getMessage());
        }
    }

    /** The password of a data source as plain text (it is stored encrypted, as the standard service keeps it). */
    static String plainPassword(JSONObject dataSource) {
        return com.prirera.core.service.encrypt.EncryptManagerFactory.getEncrypt("SM2")
                .decrypt(dataSource.getString("password"), DCConst.GroupKeyType.DATACENTER);
    }
}
