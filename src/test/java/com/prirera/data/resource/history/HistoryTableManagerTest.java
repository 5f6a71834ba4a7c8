/*
 * Tests HistoryTableManager against a real business database: its per-platform, per-table-kind
 * switch; the checks on history-table names; the DDL sync that builds "<table>_history"; versioned
 * backup of changed rows; and marking versions deleted. HistoryTableConfig is the live shared
 * bean, so the test saves both switches and restores them in finally, where it also drops the
 * source and history tables. Fixture helpers such as exec, rows, directory, entity, field and
 * SYS_COLUMNS come from ManuelFixture through a static import.
 */
package com.prirera.data.resource.history;

import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.historytable.HistoryTableConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.prirera.data.resource.collectiontool.manuel.ManuelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

class HistoryTableManagerTest extends ServiceTestBase {

    /**
     * Keeps the last nine digits of nanoTime as a per-run suffix for table and data-item names;
     * for example, 123456789012345 gives 789012345.
     */
    static final long N = System.nanoTime() % 1_000_000_000L;

    @Autowired
    HistoryTableManager history;
    @Autowired
    HistoryTableConfig config;
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Loads the data source without decrypting it, copies the same-named properties into a
     * DataSourceDTO, and builds a provider for that database; a new provider is built on each
     * call.
     */
    DataStructProvider provider() {
        DataSourceDTO dataSource = new DataSourceDTO();
        BeanUtils.copyProperties(dataStandardClient.getDataSourceInfoDoNotDecryptById(DATA_SOURCE, PC, TOKEN).getObj(), dataSource);
        return DataStructProvider.getDataBaseProvider(dataSource).getObj();
    }

    /**
     * Registers a data item whose name, Chinese name and code are all the given name, with scale 0
     * and no verification, and returns its id for field(...).
     */
    Long dataItem(String name, String type, int length) {
        MetadataEntityDataItemDTO item = new MetadataEntityDataItemDTO();
        item.setDataItemName(name);
        item.setDataItemCnName(name);
        item.setDataItemCode(name);
        item.setDataType(type);
        item.setDataLength(length);
        item.setDataScale(0);
        return dataStandardClient.addMetadataEntityDataItemNotVerify(item, PC, TOKEN).getObj().getDataItemId();
    }

    /**
     * Builds one source row carrying the system columns the backup reads; Timestamp.valueOf throws
     * IllegalArgumentException unless the text is in yyyy-mm-dd hh:mm:ss form.
     */
    static Map<String, Object> row(long dbid, String name, String start, String modified) {
        Map<String, Object> row = new HashMap<>();
        row.put("lzdc_sys_dbid", dbid);
        row.put("name", name);
        row.put("lzdc_sys_is_delete", 0);
        row.put("lzdc_sys_start_time", Timestamp.valueOf(start));
        row.put("lzdc_sys_last_modify_time", Timestamp.valueOf(modified));
        return row;
    }

    @Test
    void b8_historyTables() throws Exception {
        String table = "b_h_" + N;
        String hist = table + "_history";
        // This is the config object itself, so the setters below change what history sees at once.
        HistoryTableConfig.Enable enable = config.getCollection().getDataTable();
        Boolean oldEnable = enable.getEnableHistory();
        Boolean oldCheck = enable.getHistoryCheck();
        exec("create table " + table + " (" + SYS_COLUMNS + ", name varchar(100))");
        try {
            // config: both switches of the platform and table kind must be on
            enable.setEnableHistory(true);
            enable.setHistoryCheck(false);
            // History counts as enabled only when both switches are on, and only for the DATATABLE
            // kind, as the "other" case shows.
            assertFalse(history.getEnableHistory(PC, DCConst.TableType.DATATABLE));
            enable.setHistoryCheck(true);
            assertTrue(history.getEnableHistory(PC, DCConst.TableType.DATATABLE));
            assertFalse(history.getEnableHistory(PC, "other"));

            DataStructProvider p = provider();
            // A name ending in _HISTORY is refused because it looks like a history table.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_TABLE_NAME_IS_HISTORY_TABLE_PATTERN.getCode(),
                    history.checkHistoryTableName(p, "x_HISTORY", PC, DCConst.TableType.DATATABLE).getCode());
            assertEquals(true, history.checkHistoryTableName(p, table, PC, DCConst.TableType.DATATABLE).getObj());

            // DDL sync: the history table gets the columns of the table and the version and end-time columns
            Long dir = directory(table);
            ResAndDataEntityDTO entity = entity(dir, table);
            // the fields of the table, system ones included, each with its data item
            field(entity, "lzdc_sys_dbid", "数据主键", 1, false, null, dataItem("lzdc_sys_dbid_" + N, "Long", 20));
            field(entity, "lzdc_sys_is_delete", "删除标识", 2, false, null, 1002L);
            field(entity, "lzdc_sys_start_time", "创建时间", 3, false, null, 1003L);
            field(entity, "lzdc_sys_last_modify_time", "修改时间", 4, false, null, 1003L);
            field(entity, "name", "名称", 5, true, null, 1001L);
            // Creates hist with the fields above plus the version and end-time columns.
            history.saveHistoryTable(p, entity.getEntityId(), table, PC, TOKEN, DATA);
            assertTrue(p.isExistsTable(hist));
            // The query only finds hist if the business tables live in the dc_business schema.
            List<String> columns = rows("select lower(column_name) c from information_schema.columns where table_schema='dc_business' and table_name='" + hist + "'")
                    .stream().map(r -> (String) r.get("c")).collect(java.util.stream.Collectors.toList());
            assertTrue(columns.containsAll(List.of("lzdc_sys_dbid", "name", "lzdc_sys_version", "lzdc_sys_end_time", "lzdc_sys_start_time")), columns.toString());
            // Once hist exists, the plain check reports the name in use, while the overload with
            // true accepts it as long as hist is empty.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_HISTORY_TABLE_NAME_IN_USE.getCode(),
                    history.checkHistoryTableName(p, table, PC, DCConst.TableType.DATATABLE).getCode());
            assertEquals(true, history.checkHistoryTableName(p, table, true, PC, DCConst.TableType.DATATABLE).getObj());

            // versioned backup: v1, then a changed row closes v1 and opens v2, an unchanged row adds nothing
            history.batchBackup(p, table, List.of(row(42, "a", "2024-01-01 10:00:00", "2024-01-01 10:00:00")), PC, TOKEN,
                    DCConst.TableType.DATATABLE, null, entity.getEntityId(), true, DATA);
            history.batchBackup(p, table, List.of(row(42, "b", "2024-01-01 10:00:00", "2024-02-01 10:00:00")), PC, TOKEN,
                    DCConst.TableType.DATATABLE, null, entity.getEntityId(), true, DATA);
            history.batchBackup(p, table, List.of(row(42, "b", "2024-01-01 10:00:00", "2024-03-01 10:00:00")), PC, TOKEN,
                    DCConst.TableType.DATATABLE, null, entity.getEntityId(), true, DATA);
            List<Map<String, Object>> versions = rows("select * from " + hist + " where lzdc_sys_dbid=42 order by lzdc_sys_version");
            assertEquals(2, versions.size());
            assertEquals("a", versions.get(0).get("name"));
            assertEquals(1, ((Number) versions.get(0).get("lzdc_sys_version")).intValue());
            // The end time of v1 equals the modify time of the row that replaced it.
            assertEquals(Timestamp.valueOf("2024-02-01 10:00:00").getTime(), ((java.util.Date) versions.get(0).get("lzdc_sys_end_time")).getTime());
            assertEquals("b", versions.get(1).get("name"));
            assertEquals(2, ((Number) versions.get(1).get("lzdc_sys_version")).intValue());
            assertEquals(Timestamp.valueOf("2024-02-01 10:00:00").getTime(), ((java.util.Date) versions.get(1).get("lzdc_sys_start_time")).getTime());
            // The open version v2 carries an end time in year 9999.
            assertEquals(9999, ((java.time.temporal.TemporalAccessor) ((java.sql.Timestamp) versions.get(1).get("lzdc_sys_end_time")).toLocalDateTime()).get(java.time.temporal.ChronoField.YEAR));

            // an import may not take over a history table that holds rows
            assertEquals(StatusCodeEnum.DATA_RESOURCE_HISTORY_TABLE_NAME_IN_USE_HAS_DATA.getCode(),
                    history.checkHistoryTableName(p, table, true, PC, DCConst.TableType.DATATABLE).getCode());

            // delete: every version of the row is marked deleted
            history.batchDeleteData(p, table, List.of(row(42, "b", "2024-01-01 10:00:00", "2024-04-01 10:00:00")), PC, TOKEN,
                    DCConst.TableType.DATATABLE, null);
            // After the delete, no version of row 42 remains undeleted and both carry the delete
            // flag.
            assertEquals(0, rows("select * from " + hist + " where lzdc_sys_dbid=42 and lzdc_sys_is_delete=0").size());
            assertEquals(2, rows("select * from " + hist + " where lzdc_sys_dbid=42 and lzdc_sys_is_delete=1").size());
        } finally {
            // Restores the saved switches even when an assertion fails, so other tests see the
            // original config.
            enable.setEnableHistory(oldEnable);
            enable.setHistoryCheck(oldCheck);
            exec("drop table if exists " + table);
            exec("drop table if exists " + hist);
        }
    }
}
