package standin.apply;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the LZDP (data analysis) interface of the application platform service gispt-dc-apply
 * (/openapi/lzdp/**), as DataApplyClient calls it: the table tree of the special databases, table structures and
 * table data (the query LZDP sends, run through JDBC on the table's data source), for the tables and for their
 * history tables, and the operation log. Data from {@link ApplyStore}.
 * <p>
 * Node ids: "Apply_{specialDatabaseId}" for a special database, "Apply_{specialDatabaseId}_{directoryId}" for a
 * folder or a table; the history tree uses "Apply-History" instead of "Apply". A table id is the id of its node.
 */
@RestController
@RequestMapping("/gispt-dc-apply/openapi/lzdp")
public class ApplyLzdpController {

    private static final String APPLY = "Apply";
    private static final String APPLY_HISTORY = "Apply-History";

    private final ApplyStore store;

    public ApplyLzdpController(ApplyStore store) {
        this.store = store;
    }

    @PostMapping("/getDirectoryTreeData/{token}")
    public ResultEntity<List<TableTreeVO>> getDirectoryTreeData(@RequestBody GetTableTreeDTO queryDTO, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(tree(queryDTO, false)));
    }

    @PostMapping("/getDirectoryTreeHistoryData/{token}")
    public ResultEntity<List<TableTreeVO>> getDirectoryTreeHistoryData(@RequestBody GetTableTreeDTO queryDTO, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(tree(queryDTO, true)));
    }

    /**
     * The nodes below parent_id: the special databases when it is absent or a platform id, else the folders and
     * tables below the special database or folder it names. Tables are data tables and spatial tables as
     * directoryType asks (1 or 3; both when absent, spatial ones only unless enableSpatialTable is false); the history
     * tree has the synchronized data tables. A query value keeps the tables whose name or table name contains it.
     * Folders and special databases without such tables are left out. With lazy_load (and no query) the nodes come
     * without children; include_field_info adds the fields of the tables.
     */
    private List<TableTreeVO> tree(GetTableTreeDTO query, boolean history) {
        String prefix = history ? APPLY_HISTORY : APPLY;
        String queryValue = query.getQuery() == null || query.getQuery().getQuery_value() == null
                || query.getQuery().getQuery_value().isEmpty() ? null : query.getQuery().getQuery_value();
        boolean lazy = Boolean.TRUE.equals(query.getLazy_load()) && queryValue == null;
        String[] parts = query.getParent_id() == null || query.getParent_id().isEmpty() ? new String[0] : query.getParent_id().split("_");
        List<TableTreeVO> nodes = new ArrayList<>();
        if (parts.length <= 1) {
            for (JSONObject specialDatabase : store.list("specialDatabases")) {
                Long specialDatabaseId = specialDatabase.getLong("specialDatabaseId");
                String id = prefix + "_" + specialDatabaseId;
                List<TableTreeVO> children = directoryNodes(specialDatabaseId, null, id, query, queryValue, history);
                if (!children.isEmpty()) {
                    nodes.add(node(id, null, specialDatabase.getString("specialDatabaseName") + (history ? "_拉链表" : ""), 0, children));
                }
            }
        } else {
            Long specialDatabaseId = Long.valueOf(parts[1]);
            Long directoryId = parts.length > 2 ? Long.valueOf(parts[parts.length - 1]) : null;
            nodes = directoryNodes(specialDatabaseId, directoryId, query.getParent_id(), query, queryValue, history);
        }
        if (lazy) {
            nodes.forEach(node -> node.setChildren(new ArrayList<>()));
        }
        return nodes;
    }

    private List<TableTreeVO> directoryNodes(Long specialDatabaseId, Long parentDirectoryId, String parentNodeId, GetTableTreeDTO query,
                                             String queryValue, boolean history) {
        String prefix = history ? APPLY_HISTORY : APPLY;
        List<TableTreeVO> nodes = new ArrayList<>();
        for (JSONObject directory : store.children(parentDirectoryId)) {
            if (parentDirectoryId == null && !ApplyStore.same(directory.get("specialDatabaseId"), specialDatabaseId)) {
                continue;
            }
            Long directoryId = directory.getLong("directoryId");
            Integer type = directory.getInteger("directoryType");
            String id = prefix + "_" + specialDatabaseId + "_" + directoryId;
            String name = directory.getString("directoryName");
            if (Integer.valueOf(0).equals(type)) {
                List<TableTreeVO> children = directoryNodes(specialDatabaseId, directoryId, id, query, queryValue, history);
                if (!children.isEmpty()) {
                    nodes.add(node(id, parentNodeId, name, type, children));
                }
                continue;
            }
            JSONObject entity = store.entity(directoryId);
            if (entity == null || !typeAsked(type, query) || history && (!Integer.valueOf(1).equals(type) || !store.hasHistory(entity))
                    || queryValue != null && !String.valueOf(name).contains(queryValue)
                    && !String.valueOf(entity.getString("entityTableName")).contains(queryValue)) {
                continue;
            }
            TableTreeVO node = node(id, parentNodeId, name, type, new ArrayList<>());
            if (Boolean.TRUE.equals(query.getInclude_field_info())) {
                node.setField_info(fields(entity));
            }
            nodes.add(node);
        }
        return nodes;
    }

    private static boolean typeAsked(Integer type, GetTableTreeDTO query) {
        if (query.getDirectoryType() != null) {
            return query.getDirectoryType().equals(type);
        }
        return Integer.valueOf(1).equals(type) || Integer.valueOf(3).equals(type) && !Boolean.FALSE.equals(query.getEnableSpatialTable());
    }

    /** A node of the LZDP table tree (the indicator stand-in builds its tree with it too). */
    public static TableTreeVO node(String id, String parentId, String name, Integer type, List<TableTreeVO> children) {
        TableTreeVO node = new TableTreeVO();
        node.setId(id);
        node.setParent_id(parentId);
        node.setName(name);
        node.setType(type);
        node.setField_info(new ArrayList<>());
        node.setChildren(children);
        return node;
    }

    /** The fields of an entity as LZDP knows them (its own fields, not the system ones). */
    private List<FieldVO> fields(JSONObject entity) {
        List<FieldVO> fields = new ArrayList<>();
        for (JSONObject field : store.entityFields(entity)) {
            if (ApplyStore.isSystemField(field) || !Integer.valueOf(1).equals(field.getInteger("infoItemStatus"))) {
                continue;
            }
            FieldVO vo = new FieldVO();
            vo.setField_id(field.getString("infoItemId"));
            vo.setField_name(field.getString("dataItemName"));
            vo.setField_new_name(field.getString("infoItemName"));
            vo.setField_order(field.getInteger("inEntityOrder"));
            vo.setField_type(BusinessTables.lzdpFieldType(field.getString("dataType")));
            fields.add(vo);
        }
        return fields;
    }

    @PostMapping("/getTableStructure/{token}")
    public ResultEntity<TableVO> getTableStructure(@RequestBody GetTableDTO queryDTO, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(table(queryDTO.getTable_id(), false)));
    }

    @PostMapping("/getHistoryTableStructure/{token}")
    public ResultEntity<TableVO> getHistoryTableStructure(@RequestBody GetTableDTO queryDTO, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(table(queryDTO.getTable_id(), true)));
    }

    /** The structure of a table (null when there is no such table); a history table has the suffix "_history". */
    private TableVO table(String tableId, boolean history) {
        JSONObject entity = store.entityOfTableId(tableId);
        if (entity == null || history && !store.hasHistory(entity)) {
            return null;
        }
        JSONObject directory = store.directory(entity.getLong("entityId"));
        JSONObject dataSource = BusinessTables.dataSource(entity.getLong("dataSourceId"));
        TableVO table = new TableVO();
        table.setTable_id(tableId);
        table.setTable_cn_name(directory == null ? entity.getString("entityName") : directory.getString("directoryName"));
        table.setTable_en_name(entity.getString("entityTableName") + (history ? ApplyStore.HISTORY_SUFFIX : ""));
        table.setData_source_type(dataSource == null ? null : dataSource.getString("type"));
        table.setField_info(fields(entity));
        return table;
    }

    @PostMapping("/getTableData/{token}")
    public ResultEntity<List<Map<String, Object>>> getTableData(@RequestBody GetDataDTO queryDTO, @PathVariable String token) {
        return data(queryDTO, false);
    }

    @PostMapping("/getHistoryTableData/{token}")
    public ResultEntity<List<Map<String, Object>>> getHistoryTableData(@RequestBody GetDataDTO queryDTO, @PathVariable String token) {
        return data(queryDTO, true);
    }

    /** The rows the query of LZDP (execute_sql) gives on the data source of the table. */
    private ResultEntity<List<Map<String, Object>>> data(GetDataDTO queryDTO, boolean history) {
        store.ensureTables();
        JSONObject dataSource = store.locked(() -> {
            JSONObject entity = store.entityOfTableId(queryDTO.getTable_id());
            return entity == null || history && !store.hasHistory(entity) ? null : BusinessTables.dataSource(entity.getLong("dataSourceId"));
        });
        if (dataSource == null) {
            return ResultEntity.errorMessage(-1, "表【" + queryDTO.getTable_id() + "】不存在");
        }
        if (queryDTO.getExecute_sql() == null || queryDTO.getExecute_sql().trim().isEmpty()) {
            return ResultEntity.errorMessage(-1, "查询语句为空");
        }
        try {
            return ResultEntity.successMessage(BusinessTables.query(dataSource, queryDTO.getExecute_sql()));
        } catch (SQLException e) {
            return ResultEntity.errorMessage(-1, "查询数据失败：" + e.getMessage());
        }
    }

    /** Records the operation log (as sent, with the token and the time). */
    @PostMapping("/writeOperateLog/{token}")
    public ResultEntity<Boolean> writeOperateLog(@RequestBody Map<String, Object> queryDTO, @PathVariable String token) {
        return store.locked(() -> {
            JSONObject log = new JSONObject(new LinkedHashMap<>(queryDTO));
            log.put("token", token);
            log.put("time", ApplyStore.nowText());
            store.add("operateLogs", log);
            return ResultEntity.successMessage(true);
        });
    }
}
