package standin.apply;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetDataTableConnectionInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.Seed;

/**
 * Stand-in for the data of the application platform service gispt-dc-apply: special databases (专题库) with their
 * directory trees, the entities (data tables) of the table directories, file tables, entity relations, the usages
 * of other platforms' directories, fields and relations by the application platform, the application interfaces,
 * the data-push monitors of the interface users, and the operation logs that LZDP writes.
 * <p>
 * The data is the section "apply" of standin/seed.json itself (Seed.section("apply")), read and changed in place
 * under its lock ({@link #locked}); a test may add records to it the same way. On the application platform an entity
 * id is the id of its directory. Lists of the section:
 * <ul>
 * <li>specialDatabases {specialDatabaseId, specialDatabaseName};</li>
 * <li>directories {directoryId, parentDirectoryId, specialDatabaseId, directoryName, directoryCode, directoryType
 * (0 folder, 1 data table, 3 spatial table), directoryOrder, fileTableId, createTime, ...};</li>
 * <li>entities {entityId (= directoryId), entityName, entityTableName, dataSourceId (a data source of the section
 * "standard"), tableIsSync, fields [{infoItemId, infoItemName, dataItemName, dataType, dataLength, dataScale,
 * dataRange, codeTableName, dataRule, dataRuleDescription, isPrimaryKey, isRequired}], rows [column -> value]}: the
 * base system fields (lzdc_sys_*) follow the seeded fields, with ids entityId * 1000 + n;</li>
 * <li>fileTables {fileTableId, entityId, fileTableName, fileTableCnName, dataSourceId, fileRootPath, fields
 * [{fieldId, fieldName, fieldCnName, fieldType, fieldLength, fieldScale, isPrimaryKey, isRequired}], rows}: the 25
 * file system fields come first, with ids fileTableId * 1000 + n;</li>
 * <li>relations {relationId, relationName, relationType, pkEntityId, pkInfoItemId, fkEntityId, fkInfoItemId};</li>
 * <li>usages {directoryId, infoItemId (absent for a directory usage), applyId, applyName, applyType}: directories
 * and fields of the other platforms used here; relationUsages {pkDirectoryId, fkDirectoryId, applyId, applyName,
 * applyType};</li>
 * <li>applyInterfaces {interfaceId, interfaceName, isCheck}; dataPushMonitors {interfaceUserId, interfaceUserName,
 * interfaceUserCnName, pushStatus}; operateLogs (written by writeOperateLog).</li>
 * </ul>
 * The physical tables of the entities (with a history table "_history" for a synchronized data table) and of the
 * file tables are created in their data sources, and filled with their seeded rows, on the first call that reads
 * them ({@link #ensureTables}).
 */
@Component
public class ApplyStore {

    private static final Logger log = LoggerFactory.getLogger(ApplyStore.class);

    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String HISTORY_SUFFIX = "_history";

    /** The file system fields in their order: name, Chinese name, type, length, primary key (as the file tables of the service have them). */
    private static final Object[][] FILE_SYS_FIELDS = {
            {FileSysFieldEnum.ID, "主键", "Long", 20, 1},
            {FileSysFieldEnum.GROUP_ID, "文件共享分组", "Long", 20, 0},
            {FileSysFieldEnum.PATH, "文件存储路径", "String", 4000, 0},
            {FileSysFieldEnum.RELATIVE_PATH, "文件存储相对路径", "String", 4000, 0},
            {FileSysFieldEnum.NAME, "文件名称不带扩展名", "String", 500, 0},
            {FileSysFieldEnum.EXT, "文件扩展名", "String", 50, 0},
            {FileSysFieldEnum.FULL_NAME, "文件名称带扩展名", "String", 500, 0},
            {FileSysFieldEnum.STORAGE_NAME, "文件磁盘存储名称", "String", 500, 0},
            {FileSysFieldEnum.SIZE, "文件大小", "Long", 20, 0},
            {FileSysFieldEnum.SUMMARY, "摘要", "String", 4000, 0},
            {FileSysFieldEnum.START_TIME, "创建日期", "DateTime", 0, 0},
            {FileSysFieldEnum.LAST_MODIFY_TIME, "修改日期", "DateTime", 0, 0},
            {FileSysFieldEnum.CREATE_YEAR, "创建年", "String", 4, 0},
            {FileSysFieldEnum.CREATER_ID, "创建者Id", "String", 50, 0},
            {FileSysFieldEnum.CREATER_NAME, "创建者名称", "String", 50, 0},
            {FileSysFieldEnum.VISITED_COUNT, "访问次数", "Int", 10, 0},
            {FileSysFieldEnum.CURRENT_DIR_PATH, "当前所属逻辑目录路径", "String", 2000, 0},
            {FileSysFieldEnum.HISTORY_DIR_PATH, "历史所属逻辑目录路径", "String", 2000, 0},
            {FileSysFieldEnum.ACCESS_DATE, "访问日期", "DateTime", 0, 0},
            {FileSysFieldEnum.ACCESS_TYPE, "访问类型", "Int", 10, 0},
            {FileSysFieldEnum.IS_DELETE, "删除标识", "Int", 1, 0},
            {FileSysFieldEnum.HASHCODE, "文件hash码", "String", 500, 0},
            {FileSysFieldEnum.SYNC_STATUS, "数据同步状态", "Int", 1, 0},
            {FileSysFieldEnum.SERVER_MODE, "文件服务器存储模式", "Int", 1, 0},
            {FileSysFieldEnum.DBID, "数据表主键id", "Long", 20, 0}
    };

    final JSONObject section = Seed.section("apply");

    /** "dataSourceId:table" of the physical tables made ready. */
    private final Set<String> readyTables = new HashSet<>();

    public <T> T locked(Supplier<T> work) {
        synchronized (section) {
            return work.get();
        }
    }

    // ----- records

    List<JSONObject> list(String name) {
        JSONArray array = section.getJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            section.put(name, array);
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    void add(String listName, JSONObject record) {
        list(listName);
        section.getJSONArray(listName).add(record);
    }

    /** The directories below a directory (the roots when null), in their order. */
    List<JSONObject> children(Long parentId) {
        return list("directories").stream()
                .filter(directory -> parentId == null ? directory.get("parentDirectoryId") == null : same(directory.get("parentDirectoryId"), parentId))
                .sorted(Comparator.comparing(directory -> directory.getInteger("directoryOrder") == null ? 0 : directory.getInteger("directoryOrder")))
                .collect(Collectors.toList());
    }

    JSONObject find(String listName, String idName, Long id) {
        if (id == null) {
            return null;
        }
        return list(listName).stream().filter(record -> same(record.get(idName), id)).findFirst().orElse(null);
    }

    static boolean same(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }

    JSONObject directory(Long directoryId) {
        return find("directories", "directoryId", directoryId);
    }

    JSONObject entity(Long entityId) {
        return find("entities", "entityId", entityId);
    }

    JSONObject fileTable(Long fileTableId) {
        return find("fileTables", "fileTableId", fileTableId);
    }

    JSONObject specialDatabase(Long specialDatabaseId) {
        return find("specialDatabases", "specialDatabaseId", specialDatabaseId);
    }

    /** The file table of an entity: the one that names it, or the one its directory names. */
    JSONObject fileTableOfEntity(Long entityId) {
        JSONObject fileTable = list("fileTables").stream().filter(table -> same(table.get("entityId"), entityId)).findFirst().orElse(null);
        if (fileTable == null && directory(entityId) != null) {
            fileTable = fileTable(directory(entityId).getLong("fileTableId"));
        }
        return fileTable;
    }

    /** The special database a directory belongs to (its own, or that of the nearest parent that names one). */
    JSONObject specialDatabaseOfDirectory(JSONObject directory) {
        Set<Long> seen = new HashSet<>();
        while (directory != null && seen.add(directory.getLong("directoryId"))) {
            if (directory.get("specialDatabaseId") != null) {
                return specialDatabase(directory.getLong("specialDatabaseId"));
            }
            directory = directory(directory.getLong("parentDirectoryId"));
        }
        return null;
    }

    // ----- fields

    /** The fields of an entity: the seeded ones, then the base system fields, each with all its properties. */
    List<JSONObject> entityFields(JSONObject entity) {
        Long entityId = entity.getLong("entityId");
        List<JSONObject> fields = new ArrayList<>();
        JSONArray seeded = entity.getJSONArray("fields");
        for (int i = 0; seeded != null && i < seeded.size(); i++) {
            JSONObject field = (JSONObject) seeded.getJSONObject(i).clone();
            field.putIfAbsent("infoItemType", 0);
            field.putIfAbsent("infoItemStatus", 1);
            field.putIfAbsent("dataItemCNName", field.getString("infoItemName"));
            field.putIfAbsent("isPrimaryKey", 0);
            field.putIfAbsent("isRequired", 0);
            field.putIfAbsent("dataScale", 0);
            fields.add(field);
        }
        Map<String, String> cnNames = SysFieldHelper.getSysFieldCnNameMap();
        for (BaseSysFieldEnum sysField : BaseSysFieldEnum.values()) {
            JSONObject field = new JSONObject(true);
            String name = SysFieldHelper.getBaseSysFieldName(sysField);
            String dataType = SysFieldHelper.getBaseSysFieldTypeName(sysField);
            field.put("infoItemId", entityId * 1000 + sysField.ordinal() + 1);
            field.put("infoItemName", cnNames.get(name));
            field.put("dataItemName", name);
            field.put("dataItemCNName", cnNames.get(name));
            field.put("dataType", dataType);
            field.put("dataLength", "Long".equals(dataType) ? 20 : "Int".equals(dataType) ? 10 : "String".equals(dataType) ? 100 : 0);
            field.put("dataScale", 0);
            field.put("infoItemType", 0);
            field.put("infoItemStatus", 1);
            field.put("isPrimaryKey", sysField == BaseSysFieldEnum.DBID ? 1 : 0);
            field.put("isRequired", sysField == BaseSysFieldEnum.DBID ? 1 : 0);
            fields.add(field);
        }
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).put("entityId", entityId);
            fields.get(i).putIfAbsent("inEntityOrder", i + 1);
        }
        return fields;
    }

    static boolean isSystemField(JSONObject field) {
        return SysFieldHelper.sysFieldContains(field.getString("dataItemName"));
    }

    /** The fields of a file table: the file system fields, then the seeded ones. */
    List<JSONObject> fileTableFields(JSONObject fileTable) {
        Long fileTableId = fileTable.getLong("fileTableId");
        List<JSONObject> fields = new ArrayList<>();
        for (int i = 0; i < FILE_SYS_FIELDS.length; i++) {
            Object[] sysField = FILE_SYS_FIELDS[i];
            JSONObject field = new JSONObject(true);
            field.put("fieldId", fileTableId * 1000 + i + 1);
            field.put("fieldName", SysFieldHelper.getFileSysFieldName((FileSysFieldEnum) sysField[0]));
            field.put("fieldCnName", sysField[1]);
            field.put("fieldType", sysField[2]);
            field.put("fieldLength", sysField[3]);
            field.put("fieldScale", 0);
            field.put("isPrimaryKey", sysField[4]);
            field.put("isRequired", 1);
            field.put("isSystem", 1);
            fields.add(field);
        }
        JSONArray seeded = fileTable.getJSONArray("fields");
        for (int i = 0; seeded != null && i < seeded.size(); i++) {
            JSONObject field = (JSONObject) seeded.getJSONObject(i).clone();
            field.putIfAbsent("fieldScale", 0);
            field.putIfAbsent("isPrimaryKey", 0);
            field.putIfAbsent("isRequired", 0);
            field.put("isSystem", 0);
            fields.add(field);
        }
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).put("fileTableId", fileTableId);
            fields.get(i).putIfAbsent("fieldOrder", i + 1);
        }
        return fields;
    }

    // ----- answers

    GetApplyEntityInfoVO entityInfoVO(JSONObject entity) {
        if (entity == null) {
            return null;
        }
        GetApplyEntityInfoVO vo = new GetApplyEntityInfoVO();
        GetApplyEntityInfoVO.EntityInfo entityInfo = new GetApplyEntityInfoVO.EntityInfo();
        entityInfo.setEntityId(entity.getString("entityId"));
        entityInfo.setEntityName(entity.getString("entityName"));
        entityInfo.setEntityTableName(entity.getString("entityTableName"));
        entityInfo.setDataSourceId(entity.getString("dataSourceId"));
        entityInfo.setTableIsSync(entity.getBoolean("tableIsSync"));
        vo.setEntityInfo(entityInfo);
        List<GetApplyEntityInfoVO.FieldListInfo> fieldList = new ArrayList<>();
        for (JSONObject field : entityFields(entity)) {
            fieldList.add(JSON.toJavaObject(field, GetApplyEntityInfoVO.FieldListInfo.class));
        }
        vo.setFieldList(fieldList);
        return vo;
    }

    GetFileTableInfoVO fileTableInfoVO(JSONObject fileTable) {
        if (fileTable == null) {
            return null;
        }
        GetFileTableInfoVO vo = new GetFileTableInfoVO();
        GetFileTableInfoVO.FileTableInfo info = new GetFileTableInfoVO.FileTableInfo();
        info.setFileTableId(fileTable.getString("fileTableId"));
        info.setFileTableName(fileTable.getString("fileTableName"));
        info.setFileTableCnName(fileTable.getString("fileTableCnName"));
        info.setDataSourceId(fileTable.getString("dataSourceId"));
        info.setFileRootPath(fileTable.getString("fileRootPath"));
        vo.setFileTableInfo(info);
        List<GetFileTableInfoVO.FieldInfo> fieldList = new ArrayList<>();
        for (JSONObject field : fileTableFields(fileTable)) {
            fieldList.add(JSON.toJavaObject(field, GetFileTableInfoVO.FieldInfo.class));
        }
        vo.setFieldList(fieldList);
        return vo;
    }

    /** How to reach a table: its name, its database and its data source (password as stored, i.e. encrypted). */
    GetDataTableConnectionInfoVO connectionInfoVO(Long dataSourceId, String tableName) {
        JSONObject dataSource = BusinessTables.dataSource(dataSourceId);
        if (dataSource == null) {
            return null;
        }
        GetDataTableConnectionInfoVO vo = new GetDataTableConnectionInfoVO();
        vo.setTableName(tableName);
        vo.setDbName(dataSource.getString("dbName"));
        GetDataTableConnectionInfoVO.DataSourceInfo info = new GetDataTableConnectionInfoVO.DataSourceInfo();
        info.setDbType(dataSource.getString("type"));
        info.setDataSourceUrl(dataSource.getString("ipName"));
        info.setPort(dataSource.getInteger("port"));
        info.setDbSchema(dataSource.getString("dbSchema"));
        info.setUsername(dataSource.getString("user"));
        info.setPassword(dataSource.getString("password"));
        vo.setDataSourceInfo(info);
        return vo;
    }

    // ----- physical tables

    /** The entity of a LZDP table id "Apply[-History]_{specialDatabaseId}_{directoryId}" (or "Apply_{directoryId}"). */
    JSONObject entityOfTableId(String tableId) {
        if (tableId == null || tableId.isEmpty()) {
            return null;
        }
        String[] parts = tableId.split("_");
        try {
            return entity(Long.valueOf(parts[parts.length - 1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Integer directoryType(Long directoryId) {
        JSONObject directory = directory(directoryId);
        return directory == null ? null : directory.getInteger("directoryType");
    }

    /** Whether the entity has a history table: a synchronized data table (not a spatial one). */
    boolean hasHistory(JSONObject entity) {
        return Boolean.TRUE.equals(entity.getBoolean("tableIsSync")) && !Integer.valueOf(3).equals(directoryType(entity.getLong("entityId")));
    }

    /**
     * Creates the missing physical tables of the entities (and their history tables) and of the file tables, and
     * fills the empty ones with their seeded rows. A data source that cannot be reached is logged and tried again on
     * the next call.
     */
    void ensureTables() {
        locked(() -> {
            for (JSONObject entity : list("entities")) {
                List<JSONObject> columns = new ArrayList<>();
                for (JSONObject field : entityFields(entity)) {
                    columns.add(column(field.getString("dataItemName"), field.getString("dataType"), field.getInteger("dataLength"),
                            field.getInteger("dataScale"), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(field.getString("dataItemName")) ? 1 : 0));
                }
                List<JSONObject> rows = rows(entity.getJSONArray("rows"), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID),
                        SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME),
                        SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
                for (JSONObject row : rows) {
                    row.putIfAbsent(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), "standin");
                }
                ensureTable(entity.getLong("dataSourceId"), entity.getString("entityTableName"), columns, rows);
                if (hasHistory(entity)) {
                    ensureTable(entity.getLong("dataSourceId"), entity.getString("entityTableName") + HISTORY_SUFFIX, columns, rows);
                }
            }
            for (JSONObject fileTable : list("fileTables")) {
                List<JSONObject> columns = new ArrayList<>();
                for (JSONObject field : fileTableFields(fileTable)) {
                    columns.add(column(field.getString("fieldName"), field.getString("fieldType"), field.getInteger("fieldLength"),
                            field.getInteger("fieldScale"), Integer.valueOf(1).equals(field.getInteger("isSystem")) ? field.getInteger("isPrimaryKey") : 0));
                }
                List<JSONObject> rows = rows(fileTable.getJSONArray("rows"), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID),
                        SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME),
                        SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SYNC_STATUS));
                ensureTable(fileTable.getLong("dataSourceId"), fileTable.getString("fileTableName"), columns, rows);
            }
            return null;
        });
    }

    private static JSONObject column(String name, String dataType, Integer dataLength, Integer dataScale, Integer isPrimaryKey) {
        JSONObject column = new JSONObject(true);
        column.put("name", name);
        column.put("dataType", dataType);
        column.put("dataLength", dataLength);
        column.put("dataScale", dataScale);
        column.put("isPrimaryKey", isPrimaryKey);
        return column;
    }

    /** The seeded rows with the system values they leave out: key 1, 2, ..., created and changed now, not deleted. */
    private static List<JSONObject> rows(JSONArray seeded, String key, String startTime, String lastModifyTime, String isDelete, String syncStatus) {
        List<JSONObject> rows = new ArrayList<>();
        String now = nowText();
        for (int i = 0; seeded != null && i < seeded.size(); i++) {
            JSONObject row = (JSONObject) seeded.getJSONObject(i).clone();
            row.putIfAbsent(key, i + 1);
            row.putIfAbsent(startTime, now);
            row.putIfAbsent(lastModifyTime, now);
            row.putIfAbsent(isDelete, 0);
            row.putIfAbsent(syncStatus, 0);
            rows.add(row);
        }
        return rows;
    }

    private void ensureTable(Long dataSourceId, String table, List<JSONObject> columns, List<JSONObject> rows) {
        String key = dataSourceId + ":" + table;
        if (readyTables.contains(key)) {
            return;
        }
        JSONObject dataSource = BusinessTables.dataSource(dataSourceId);
        if (dataSource == null || table == null) {
            return;
        }
        try {
            BusinessTables.ensureTable(dataSource, table, columns, rows);
            readyTables.add(key);
        } catch (SQLException e) {
            log.warn("The table {} of the data source {} can not be made ready: {}", table, dataSourceId, e.getMessage());
        }
    }

    // ----- counts of the physical tables

    /** The rows not deleted of a table, null when it can not be counted. */
    Long count(Long dataSourceId, String table, String isDeleteColumn, String extraCondition, Object... parameters) {
        JSONObject dataSource = BusinessTables.dataSource(dataSourceId);
        if (dataSource == null || table == null) {
            return null;
        }
        try {
            return BusinessTables.count(dataSource, table, BusinessTables.quote(dataSource, isDeleteColumn) + " = 0"
                    + (extraCondition == null ? "" : " AND " + extraCondition), parameters);
        } catch (SQLException e) {
            log.warn("The table {} of the data source {} can not be counted: {}", table, dataSourceId, e.getMessage());
            return null;
        }
    }

    static String nowText() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }
}
