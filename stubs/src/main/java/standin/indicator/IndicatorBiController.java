package standin.indicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import standin.Seed;
import standin.apply.BusinessTables;

import static standin.apply.ApplyLzdpController.node;

/**
 * Stand-in for the BI interface of the indicator service gispt-dc-indicator (/indicator/bi/**), as IndicatorClient
 * calls it: the tree of the indicator analysis database (node "Indicator", its database node
 * "Indicator_100000000000000000", and a node "Indicator_{tableId}" per BI table), table structures read through JDBC,
 * and table data (the query LZDP sends, run through JDBC).
 * <p>
 * The data is the section "indicator" of standin/seed.json: {dataSourceId (a data source of the section "standard"),
 * databaseName, tables [{tableId, tableName, tableCnName, dataSourceId (else the section's), columns [{name, cnName,
 * dataType, dataLength, dataScale}], rows [column -> value]}]}. The tables are created in their data source, and
 * filled with their rows while empty, on the first call that reads them.
 */
@RestController
@RequestMapping("/gispt-dc-indicator/indicator/bi")
public class IndicatorBiController {

    private static final Logger log = LoggerFactory.getLogger(IndicatorBiController.class);

    private static final String INDICATOR = "Indicator";
    private static final String DATABASE_ID = "Indicator_100000000000000000";

    private final JSONObject section = Seed.section("indicator");

    /** "dataSourceId:table" of the tables made ready. */
    private final Set<String> readyTables = new HashSet<>();

    private <T> T locked(Supplier<T> work) {
        synchronized (section) {
            return work.get();
        }
    }

    private List<JSONObject> tables() {
        List<JSONObject> tables = new ArrayList<>();
        JSONArray array = section.getJSONArray("tables");
        for (int i = 0; array != null && i < array.size(); i++) {
            tables.add(array.getJSONObject(i));
        }
        return tables;
    }

    /** The table of a node id "Indicator_{tableId}", null when there is none. */
    private JSONObject table(String tableId) {
        if (tableId == null) {
            return null;
        }
        String id = tableId.substring(tableId.lastIndexOf('_') + 1);
        return tables().stream().filter(table -> id.equals(table.getString("tableId"))).findFirst().orElse(null);
    }

    private JSONObject dataSource(JSONObject table) {
        Long dataSourceId = table.getLong("dataSourceId") != null ? table.getLong("dataSourceId") : section.getLong("dataSourceId");
        return BusinessTables.dataSource(dataSourceId);
    }

    /** Creates a missing table of the seed and fills it with its rows while it is empty. */
    private void ensureTable(JSONObject table) {
        JSONObject dataSource = dataSource(table);
        String key = (dataSource == null ? null : dataSource.getString("id")) + ":" + table.getString("tableName");
        if (dataSource == null || readyTables.contains(key)) {
            return;
        }
        List<JSONObject> columns = new ArrayList<>();
        List<JSONObject> rows = new ArrayList<>();
        JSONArray seededColumns = table.getJSONArray("columns");
        JSONArray seededRows = table.getJSONArray("rows");
        for (int i = 0; seededColumns != null && i < seededColumns.size(); i++) {
            columns.add(seededColumns.getJSONObject(i));
        }
        for (int i = 0; seededRows != null && i < seededRows.size(); i++) {
            rows.add(seededRows.getJSONObject(i));
        }
        try {
            BusinessTables.ensureTable(dataSource, table.getString("tableName"), columns, rows);
            readyTables.add(key);
        } catch (SQLException e) {
            log.warn("The indicator table {} can not be made ready: {}", table.getString("tableName"), e.getMessage());
        }
    }

    /**
     * The nodes below parent_id: the node "Indicator" when it is absent, its database node below "Indicator", and
     * the BI tables below the database node. A query value keeps the tables whose name or table name contains it;
     * with lazy_load (and no query) the nodes come without children; include_field_info adds the fields.
     */
    @PostMapping("/getTables")
    public ResultEntity<List<TableTreeVO>> getTables(@RequestBody GetTableTreeDTO dto) {
        return locked(() -> {
            String queryValue = dto.getQuery() == null || dto.getQuery().getQuery_value() == null
                    || dto.getQuery().getQuery_value().isEmpty() ? null : dto.getQuery().getQuery_value();
            boolean lazy = Boolean.TRUE.equals(dto.getLazy_load()) && queryValue == null;
            String parentId = dto.getParent_id();
            List<TableTreeVO> tables = new ArrayList<>();
            for (JSONObject table : tables()) {
                if (queryValue == null || String.valueOf(table.getString("tableCnName")).contains(queryValue)
                        || String.valueOf(table.getString("tableName")).contains(queryValue)) {
                    TableTreeVO node = node(INDICATOR + "_" + table.getString("tableId"), DATABASE_ID, table.getString("tableCnName"), 1, new ArrayList<>());
                    if (Boolean.TRUE.equals(dto.getInclude_field_info())) {
                        node.setField_info(fields(table));
                    }
                    tables.add(node);
                }
            }
            String databaseName = section.getString("databaseName") == null ? "指标分析库" : section.getString("databaseName");
            List<TableTreeVO> nodes = new ArrayList<>();
            if (parentId == null || parentId.isEmpty()) {
                TableTreeVO database = node(DATABASE_ID, INDICATOR, databaseName, 0, lazy ? new ArrayList<>() : tables);
                nodes.add(node(INDICATOR, null, databaseName, 0, lazy ? new ArrayList<>() : new ArrayList<>(List.of(database))));
            } else if (INDICATOR.equals(parentId)) {
                nodes.add(node(DATABASE_ID, INDICATOR, databaseName, 0, lazy ? new ArrayList<>() : tables));
            } else if (DATABASE_ID.equals(parentId)) {
                nodes.addAll(tables);
            }
            return ResultEntity.successMessage(nodes);
        });
    }

    /** The columns of the table read through JDBC: id tableId * 100 + position, the seeded Chinese name (else the comment). */
    private List<FieldVO> fields(JSONObject table) {
        ensureTable(table);
        JSONObject dataSource = dataSource(table);
        List<FieldVO> fields = new ArrayList<>();
        if (dataSource == null) {
            return fields;
        }
        List<JSONObject> columns;
        try {
            columns = BusinessTables.columns(dataSource, table.getString("tableName"));
        } catch (SQLException e) {
            log.warn("The columns of the indicator table {} can not be read: {}", table.getString("tableName"), e.getMessage());
            return fields;
        }
        JSONArray seededColumns = table.getJSONArray("columns");
        for (JSONObject column : columns) {
            String name = column.getString("name");
            String cnName = column.getString("remarks") == null || column.getString("remarks").isEmpty() ? name : column.getString("remarks");
            for (int i = 0; seededColumns != null && i < seededColumns.size(); i++) {
                if (name.equalsIgnoreCase(seededColumns.getJSONObject(i).getString("name")) && seededColumns.getJSONObject(i).getString("cnName") != null) {
                    cnName = seededColumns.getJSONObject(i).getString("cnName");
                }
            }
            FieldVO field = new FieldVO();
            field.setField_id(String.valueOf(table.getLong("tableId") * 100 + column.getInteger("order")));
            field.setField_name(name);
            field.setField_new_name(cnName);
            field.setField_order(column.getInteger("order"));
            field.setField_type(BusinessTables.lzdpFieldType(column.getString("dataType")));
            fields.add(field);
        }
        return fields;
    }

    @PostMapping("/getTableInfo")
    public ResultEntity<TableVO> getTableInfo(@RequestBody GetTableDTO dto) {
        return locked(() -> {
            JSONObject table = table(dto.getTable_id());
            if (table == null) {
                return ResultEntity.successMessage(null);
            }
            JSONObject dataSource = dataSource(table);
            TableVO vo = new TableVO();
            vo.setTable_id(dto.getTable_id());
            vo.setTable_cn_name(table.getString("tableCnName"));
            vo.setTable_en_name(table.getString("tableName"));
            vo.setData_source_type(dataSource == null ? null : dataSource.getString("type"));
            vo.setField_info(fields(table));
            return ResultEntity.successMessage(vo);
        });
    }

    /** The rows the query of LZDP (execute_sql) gives on the data source of the table. */
    @PostMapping("/getData")
    public ResultEntity<List<Map<String, Object>>> getData(@RequestBody GetDataDTO dto) {
        JSONObject dataSource = locked(() -> {
            JSONObject table = table(dto.getTable_id());
            if (table == null) {
                return null;
            }
            ensureTable(table);
            return dataSource(table);
        });
        if (dataSource == null) {
            return ResultEntity.errorMessage(-1, "表【" + dto.getTable_id() + "】不存在");
        }
        if (dto.getExecute_sql() == null || dto.getExecute_sql().trim().isEmpty()) {
            return ResultEntity.errorMessage(-1, "查询语句为空");
        }
        try {
            return ResultEntity.successMessage(BusinessTables.query(dataSource, dto.getExecute_sql()));
        } catch (SQLException e) {
            return ResultEntity.errorMessage(-1, "查询数据失败：" + e.getMessage());
        }
    }
}
