package standin.apply;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.statistics.CommonDataCountVO;
import com.prirera.data.center.entity.vo.statistics.GetDataInterfaceVO;
import com.prirera.data.resource.entity.dto.monitor.CheckInterfaceListDTO;
import com.prirera.data.resource.entity.vo.monitor.ApplyDataMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the monitoring interface of the application platform service gispt-dc-apply
 * (/openapi/monitoring/**, /openApi/monitoring/getDataMonitorDetails, /openapi/dataInterface/**), as DataApplyClient
 * calls it: the data-push monitors of the interface users, the numbers of special databases and application
 * interfaces, the counts of directories, tables and fields of {@link ApplyStore}, and the row counts and disk space
 * of the physical tables, counted through JDBC (rows whose lzdc_sys_is_delete is 0).
 */
@RestController
@RequestMapping("/gispt-dc-apply")
public class ApplyMonitoringController {

    private final ApplyStore store;

    public ApplyMonitoringController(ApplyStore store) {
        this.store = store;
    }

    @GetMapping("/openapi/monitoring/getDataPushInterfaceUser/{token}")
    public ResultEntity<List<DataPushMonitorVo>> getDataPushMonitorVo(@PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(store.list("dataPushMonitors").stream()
                .map(monitor -> JSON.toJavaObject(monitor, DataPushMonitorVo.class))
                .collect(Collectors.toList())));
    }

    /** Folders, data tables and their own fields, file tables and their own fields. */
    @GetMapping("/openapi/monitoring/getCommonDataCount/{token}")
    public ResultEntity<CommonDataCountVO> getCommonDataCount(@PathVariable String token) {
        return store.locked(() -> {
            CommonDataCountVO count = new CommonDataCountVO();
            count.setClassifyCount((int) store.list("directories").stream()
                    .filter(directory -> Integer.valueOf(0).equals(directory.getInteger("directoryType"))).count());
            count.setTotalDataTableCount(store.list("entities").size());
            count.setTotalDataTableFieldCount(store.list("entities").stream().mapToInt(entity -> size(entity.getJSONArray("fields"))).sum());
            count.setTotalFileTableCount(store.list("fileTables").size());
            count.setTotalFileTableFieldCount(store.list("fileTables").stream().mapToInt(fileTable -> size(fileTable.getJSONArray("fields"))).sum());
            return ResultEntity.successMessage(count);
        });
    }

    private static int size(JSONArray array) {
        return array == null ? 0 : array.size();
    }

    /** The rows of all data tables and file tables (each physical table once). */
    @GetMapping("/openapi/monitoring/getTotalDataCount/{token}")
    public ResultEntity<Integer> getTotalDataCount(@PathVariable String token) {
        store.ensureTables();
        return store.locked(() -> {
            long total = 0;
            Set<String> counted = new HashSet<>();
            for (JSONObject table : tables()) {
                if (counted.add(table.getString("dataSourceId") + ":" + table.getString("table"))) {
                    Long count = store.count(table.getLong("dataSourceId"), table.getString("table"), table.getString("isDelete"), null);
                    total += count == null ? 0 : count;
                }
            }
            return ResultEntity.successMessage((int) total);
        });
    }

    /** The physical tables {dataSourceId, table, isDelete, startTime, file}: those of the entities, then of the file tables. */
    private List<JSONObject> tables() {
        List<JSONObject> tables = new ArrayList<>();
        for (JSONObject entity : store.list("entities")) {
            tables.add(table(entity.getLong("dataSourceId"), entity.getString("entityTableName"),
                    SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), false));
        }
        for (JSONObject fileTable : store.list("fileTables")) {
            tables.add(table(fileTable.getLong("dataSourceId"), fileTable.getString("fileTableName"),
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME), true));
        }
        return tables;
    }

    private static JSONObject table(Long dataSourceId, String name, String isDelete, String startTime, boolean file) {
        JSONObject table = new JSONObject(true);
        table.put("dataSourceId", dataSourceId);
        table.put("table", name);
        table.put("isDelete", isDelete);
        table.put("startTime", startTime);
        table.put("file", file);
        return table;
    }

    @GetMapping("/openapi/monitoring/getSpecialDatabaseCount/{token}")
    public ResultEntity<Integer> getSpecialDatabaseCount(@PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(store.list("specialDatabases").size()));
    }

    @GetMapping("/openapi/monitoring/getApplyInterfaceCount/{token}")
    public ResultEntity<Integer> getApplyInterfaceCount(@PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(store.list("applyInterfaces").size()));
    }

    /**
     * Disk space of the data and file tables (KB), files in the file tables (all, and those created today), and rows
     * of the data tables (those created today, and all).
     */
    @GetMapping("/openApi/monitoring/getDataMonitorDetails/{token}")
    public ResultEntity<ApplyDataMonitorVO> getDataMonitorDetails(@PathVariable String token) {
        store.ensureTables();
        return store.locked(() -> {
            Timestamp today = Timestamp.valueOf(LocalDate.now().atStartOfDay());
            long diskSpace = 0;
            long allFiles = 0;
            long todayFiles = 0;
            long todayRows = 0;
            long allRows = 0;
            Set<String> counted = new HashSet<>();
            for (JSONObject table : tables()) {
                if (!counted.add(table.getString("dataSourceId") + ":" + table.getString("table"))) {
                    continue;
                }
                JSONObject dataSource = BusinessTables.dataSource(table.getLong("dataSourceId"));
                if (dataSource == null) {
                    continue;
                }
                String startTime = BusinessTables.quote(dataSource, table.getString("startTime")) + " >= ?";
                try {
                    diskSpace += BusinessTables.size(dataSource, table.getString("table"));
                } catch (SQLException e) {
                    // a table that can not be measured adds nothing
                }
                if (table.getBooleanValue("file")) {
                    String named = BusinessTables.quote(dataSource, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME)) + " IS NOT NULL";
                    allFiles += value(store.count(table.getLong("dataSourceId"), table.getString("table"), table.getString("isDelete"), named));
                    todayFiles += value(store.count(table.getLong("dataSourceId"), table.getString("table"), table.getString("isDelete"),
                            named + " AND " + startTime, today));
                } else {
                    allRows += value(store.count(table.getLong("dataSourceId"), table.getString("table"), table.getString("isDelete"), null));
                    todayRows += value(store.count(table.getLong("dataSourceId"), table.getString("table"), table.getString("isDelete"), startTime, today));
                }
            }
            ApplyDataMonitorVO monitor = new ApplyDataMonitorVO();
            monitor.setTableDiskSpace(diskSpace / 1024);
            monitor.setAllCollectFileCount(allFiles);
            monitor.setTodayCollectFileCount(todayFiles);
            monitor.setTodayCollectionCount((int) todayRows);
            monitor.setTotalCollectionCount((int) allRows);
            return ResultEntity.successMessage(monitor);
        });
    }

    private static long value(Long count) {
        return count == null ? 0 : count;
    }

    /** The application interfaces: all with isAll true, else those whose data is checked (isCheck 1). */
    @PostMapping("/openapi/dataInterface/getCheckDataInterfaceList/{token}")
    public ResultEntity<List<GetDataInterfaceVO>> getCheckDataInterfaceList(@PathVariable String token, @RequestBody CheckInterfaceListDTO checkInterfaceListDTO) {
        return store.locked(() -> ResultEntity.successMessage(store.list("applyInterfaces").stream()
                .filter(applyInterface -> Boolean.TRUE.equals(checkInterfaceListDTO.getIsAll())
                        || Integer.valueOf(1).equals(applyInterface.getInteger("isCheck")))
                .map(applyInterface -> JSON.toJavaObject(applyInterface, GetDataInterfaceVO.class))
                .collect(Collectors.toList())));
    }
}
