package standin.standard;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.DataCategoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.Seed;

/**
 * Stand-in for the data of the metadata-standard service mispt-dc-standard: data sources, metadata types, data
 * items and their types, code tables with their items, rules and rule instances, element configs (the element
 * templates of the categories DataEntity, ResEntity, DataField, ResField) and metadata classes, field page configs,
 * tags and tag relations, versions, entities and their fields. Everything is held in memory, seeded from the
 * section "standard" of standin/seed.json, and changed by the calls; new ids come from one AtomicLong that starts
 * above the seeded ids (at the current time in milliseconds, so they do not meet the small ids of the platform
 * tables). The controllers of this package work on it under its lock ({@link #locked}).
 * <p>
 * An entity is {id, directoryId, businessId, dataCategory, platCode, values: element name -> value}; a field is
 * {id, entityId, directoryId, businessId, dataCategory, platCode, values: column -> value}, its values being the row
 * that getFieldsQuery answers (lzdc_sys_id, lzdc_sys_entity_id, lzdc_sys_directory_id, lzdc_sys_business_id and the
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
    final Map<Long, JSONObject> entities = new LinkedHashMap<>();
    final Map<Long, JSONObject> fields = new LinkedHashMap<>();

    private final AtomicLong ids;

    public StandardStore() {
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

    // ----- entities and fields

    JSONObject entity(Long entityId) {
        return entityId == null ? null : entities.get(entityId);
    }

    /** The entity of a directory on a platform (the first saved one), in a category (any when null). */
    JSONObject entityOfDirectory(Long directoryId, Integer dataCategory, String platCode) {
        return entities.values().stream()
                .filter(entity -> sameId(entity.get("directoryId"), directoryId))
                .filter(entity -> Objects.equals(platCode, entity.getString("platCode")))
                .filter(entity -> dataCategory == null || Objects.equals(dataCategory, entity.getInteger("dataCategory")))
                .findFirst().orElse(null);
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

    List<JSONObject> fieldsOfEntity(Long entityId) {
        return fields.values().stream().filter(field -> sameId(field.get("entityId"), entityId)).collect(Collectors.toList());
    }

    /**
     * Creates or changes a field: the given element values are put over the stored ones (over the template
     * defaults for a new field), then its id columns are set.
     */
    JSONObject saveField(Long id, Long businessId, Long entityId, Long directoryId, Integer dataCategory, String platCode,
                         Map<String, Object> newValues) {
        JSONObject field = id == null ? null : fields.get(id);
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
        if (field.get("directoryId") == null && entity(field.getLong("entityId")) != null) {
            field.put("directoryId", entity(field.getLong("entityId")).getLong("directoryId"));
        }
        values.put("lzdc_sys_id", field.getLong("id"));
        values.put("lzdc_sys_entity_id", field.getLong("entityId"));
        values.put("lzdc_sys_directory_id", field.getLong("directoryId"));
        values.put("lzdc_sys_business_id", field.getLong("businessId"));
        if (values.get("lzdc_sys_create_time") == null) {
            values.put("lzdc_sys_create_time", now());
        }
        values.put("lzdc_sys_update_time", now());
        fields.put(field.getLong("id"), field);
        return field;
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
