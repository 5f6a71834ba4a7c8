/*
 * Drives the monitoring service and its scheduled jobs directly against the databases and the
 * recording core store. It then checks the stored rows, the formatted home-page values, and the
 * SMS and front-end messages the jobs emit. Most tests first call platformRow, because saveConfig
 * falls back to that row's business-system count. saveConfig rewrites recipients, servers and
 * dashboard tables in one call, so a helper that passes null keeps the stored recipients or
 * servers. Tests share one database, so inserted rows are removed in finally blocks. The per-id
 * send_sms_interval keys in Redis are also cleared so later runs can send alarms again.
 */
package com.prirera.data.resource.monitor;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.dto.monitor.SendShortMessageDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.monitor.IMonitoringPlatformDao;
import com.prirera.data.resource.entity.dto.monitor.DragDataTableDTO;
import com.prirera.data.resource.entity.dto.monitor.GetDataTableDTO;
import com.prirera.data.resource.entity.dto.monitor.MonitorQueryDTO;
import com.prirera.data.resource.entity.dto.monitor.SaveWarningAndServerMonitorDTO;
import com.prirera.data.resource.entity.dto.monitor.SaveWarningRecipientDTO;
import com.prirera.data.resource.entity.dto.monitor.TableTreeDTO;
import com.prirera.data.resource.entity.po.monitor.DataPushMonitorPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceInvokeDetailPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceServiceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.ResourceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.TableStatisticsPO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.entity.vo.monitor.InterfaceInvokeDetailVO;
import com.prirera.data.resource.entity.vo.monitor.InterfaceInvokeRecordVO;
import com.prirera.data.resource.entity.vo.monitor.InterfaceServiceMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.ResourceMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.ServerMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.TableStatisticsVO;
import com.prirera.data.resource.entity.vo.monitor.WarningRecipientVo;
import com.prirera.data.resource.service.monitor.IMonitoringPlatformService;
import com.prirera.data.resource.service.monitor.IQuartzJobService;
import com.prirera.data.resource.service.resourceutil.ICommonFun;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.JedisUtil;
import com.prirera.framework.utils.WorkerId;
import lombok.Data;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ApplicationContext;
import standin.StandIns;
import standin.core.CoreStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * F1-F9 and F11: the monitoring home page, its statistics jobs, alarms and the utilities behind them. The monitoring
 * tables are the Statistics platform database's; the alarms go to the core stand-in (recorded SMS and messages).
 */
class MonitorJobsTest extends ServiceTestBase {

    /**
     * Token passed to each service call that takes one; f6 also appends it to the reachable
     * user-lookup URL.
     */
    private static final String TOKEN = "test-token";
    /** Apply tables of the stand-in seed: special database 2001's directories 2002 and 2003 (their entities). */
    private static final String APPLY_PERSON = "Apply_2001_2002";
    /**
     * Stored dashboard ids drop the prefix and underscores, so APPLY_PERSON is stored as 20012002
     * and APPLY_CONTACT as 20012003; that is the form dragDataTable, deleteDataTableById and f8
     * use.
     */
    private static final String APPLY_CONTACT = "Apply_2001_2003";

    /**
     * Calls on monitoring serve the home page and its configuration, while jobs runs the scheduled
     * jobs directly, so no test waits for a schedule.
     */
    @Autowired
    IMonitoringPlatformService monitoring;
    @Autowired
    IQuartzJobService jobs;
    @Autowired
    ICommonFun commonFun;
    /**
     * Saves and deletes fixture rows straight into the monitoring tables, and in f8 overwrites
     * stored counts.
     */
    @Autowired
    BaseDaoImpl baseDao;
    /**
     * Used in f9 to insert a push row; reads of the monitoring tables go through statisticsDao()
     * instead.
     */
    @Autowired
    IMonitoringPlatformDao monitoringDao;
    /**
     * Removes send_sms_interval keys so an earlier alarm does not hold back the SMS a later run
     * expects.
     */
    @Autowired
    JedisUtil jedisUtil;
    /**
     * Both clients supply the expected counts in f5, so the assertions do not hard-code numbers.
     */
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    DataApplyClient dataApplyClient;
    /**
     * Used by feignFallbacks to count the beans of each fallback type.
     */
    @Autowired
    ApplicationContext applicationContext;

    /**
     * Looks up the DAO bound to the Statistics platform database on each call instead of caching
     * it.
     */
    private static IMonitoringPlatformDao statisticsDao() {
        return ServiceUtil.getMonitoringStatisticsDao("Statistics", IMonitoringPlatformDao.class);
    }

    /**
     * The core store records each SMS and front-end message as a JSON object, which sms and
     * messages then filter.
     */
    private static CoreStore core() {
        return StandIns.webContext().getBean(CoreStore.class);
    }

    /**
     * Counts SMS whose scene code matches exactly and whose content contains text; names made
     * unique with nanoTime keep earlier tests' SMS out of the count.
     */
    private static long sms(String sceneCode, String text) {
        return core().sentSms().stream().filter(sms -> sceneCode.equals(sms.getString("sceneCode"))
                && sms.getString("content").contains(text)).count();
    }

    /**
     * The same count for front-end messages, matched on the exact user and a substring of the
     * body.
     */
    private static long messages(String user, String text) {
        return core().messages().stream().filter(msg -> user.equals(msg.getString("user"))
                && msg.getString("body").contains(text)).count();
    }

    /**
     * A null id asks the save to create a recipient; an existing id keeps that row, as f1 checks.
     */
    private static SaveWarningRecipientDTO recipient(Long id, Long userId) {
        SaveWarningRecipientDTO dto = new SaveWarningRecipientDTO();
        dto.setId(id);
        dto.setMangerUserId(userId);
        return dto;
    }

    /**
     * With an existing id, a blank password keeps the stored one, as f2 checks.
     */
    private static ServerMonitorVO server(Long id, String ip, String password) {
        ServerMonitorVO vo = new ServerMonitorVO();
        vo.setId(id);
        vo.setIp(ip);
        vo.setPassword(password);
        return vo;
    }

    /**
     * Only tableId is set, in the given order; the service fills in name, order and count itself.
     */
    private static List<TableStatisticsVO> tables(String... ids) {
        List<TableStatisticsVO> list = new ArrayList<>();
        for (String id : ids) {
            TableStatisticsVO vo = new TableStatisticsVO();
            vo.setTableId(id);
            list.add(vo);
        }
        return list;
    }

    /** The platform-wide statistics row, made by the statistics job when there is none yet. */
    private ResourceMonitorPO platformRow() {
        // The job runs only when the row is absent, so statistics are not recomputed for every
        // test; the second read returns what the job stored.
        if (statisticsDao().getResourceMonitor() == null) {
            jobs.updateResourceMonitor();
        }
        return statisticsDao().getResourceMonitor();
    }

    /** Saves the whole home configuration as the monitor page does; null recipients or servers: the stored ones. */
    private ResultEntity<?> saveConfig(List<SaveWarningRecipientDTO> recipients, List<ServerMonitorVO> servers,
                                       List<TableStatisticsVO> tables, Integer businessSystems) {
        SaveWarningAndServerMonitorDTO dto = new SaveWarningAndServerMonitorDTO();
        // Null recipients become DTOs carrying each stored id and user, so the save sees them as
        // unchanged rather than new.
        dto.setWarningRecipientList(recipients != null ? recipients : monitoring.getWarningRecipientList("Statistics", TOKEN).getObj()
                .stream().map(vo -> recipient(vo.getId(), vo.getMangerUserId())).collect(Collectors.toList()));
        // Null servers pass the stored list back as it is.
        dto.setMonitorVOList(servers != null ? servers : monitoring.getServerMonitor(TOKEN).getObj());
        dto.setTableStatisticsList(tables);
        dto.setRes(0);
        // A null count reuses the platform row's value, leaving it unchanged; f4 passes the stored
        // count plus one to see a change.
        dto.setSupportBusinessSystem(businessSystems == null ? platformRow().getBusinessSystemCount() : businessSystems);
        return monitoring.saveMonitoringHomeConfiguration(dto, TOKEN);
    }

    /** One recipient, the seeded user 1 (phone 13800000001), for the alarm jobs. */
    private void alarmRecipientUser1() {
        // The save below reads the platform row when no business-system count is given.
        platformRow();
        List<WarningRecipientVo> current = monitoring.getWarningRecipientList("Statistics", TOKEN).getObj();
        // At most one stored recipient for user 1 is kept by its id and every other recipient is
        // dropped, so the alarms in f6, f9 and f11 reach user 1 only.
        List<SaveWarningRecipientDTO> keep = current.stream().filter(vo -> vo.getMangerUserId() == 1L)
                .map(vo -> recipient(vo.getId(), 1L)).limit(1).collect(Collectors.toList());
        if (keep.isEmpty()) {
            // No stored recipient for user 1: a null id creates one.
            keep.add(recipient(null, 1L));
        }
        // The current dashboard tables are sent back so this save leaves them as they are.
        assertEquals(0, saveConfig(keep, null, currentTables(), null).getCode());
    }

    @SuppressWarnings("unchecked")
    private List<TableStatisticsVO> currentTables() {
        // Rebuilds bare VOs from the stored ids under the tableStatisticsVOList key, so saving
        // this list does not change the dashboard.
        return tables(((List<TableStatisticsVO>) monitoring.getTableStatisticsList().getObj().get("tableStatisticsVOList"))
                .stream().map(TableStatisticsVO::getTableId).toArray(String[]::new));
    }

    private static int businessCount(String table) throws SQLException {
        // Counts rows not marked deleted, read straight from the business database, as the
        // expected value for the dashboard and row-count jobs.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dc_business", "root", "");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select count(*) from " + table + " where lzdc_sys_is_delete = 0")) {
            // count(*) yields exactly one row, so the result of next() is not checked.
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @Test
    void f1_warningRecipients() {
        platformRow();
        // Two new recipients, users 1 and 2; the list returns them with user names filled in.
        assertEquals(0, saveConfig(Arrays.asList(recipient(null, 1L), recipient(null, 2L)), null, currentTables(), null).getCode());
        List<WarningRecipientVo> list = monitoring.getWarningRecipientList("Statistics", TOKEN).getObj();
        assertEquals(Arrays.asList(1L, 2L), list.stream().map(WarningRecipientVo::getMangerUserId).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("张三", "系统管理员"), list.stream().map(WarningRecipientVo::getUserName).sorted().collect(Collectors.toList()));

        // sync: the named one is kept (same id), the other removed
        WarningRecipientVo user2 = list.stream().filter(vo -> vo.getMangerUserId() == 2L).findFirst().get();
        assertEquals(0, saveConfig(Collections.singletonList(recipient(user2.getId(), 2L)), null, currentTables(), null).getCode());
        List<WarningRecipientVo> after = monitoring.getWarningRecipientList("Statistics", TOKEN).getObj();
        // Comparing ids shows that user 2's row was kept in place, not deleted and recreated.
        assertEquals(1, after.size());
        assertEquals(user2.getId(), after.get(0).getId());

        // no recipients: none left, and an alarm SMS is then not sent
        assertEquals(0, saveConfig(Collections.emptyList(), null, currentTables(), null).getCode());
        assertTrue(monitoring.getWarningRecipientList("Statistics", TOKEN).getObj().isEmpty());
        // With no recipients, sendShort returns null instead of the sent message; f11 shows the
        // non-null result.
        assertNull(commonFun.sendShort("INTERFACE_SERVICE_ALARM", new HashMap<>(), "nobody", "0"));
    }

    @Test
    void f2_serverMonitors() {
        platformRow();
        // A single new server replaces any stored servers, because the save keeps only the list it
        // is sent.
        assertEquals(0, saveConfig(null, Collections.singletonList(server(null, "10.0.0.1", "secret")), currentTables(), null).getCode());
        List<ServerMonitorVO> stored = monitoring.getServerMonitor(TOKEN).getObj();
        assertEquals(1, stored.size());
        assertEquals("secret", stored.get(0).getPassword());
        Long id = stored.get(0).getId();

        // the page sends the blanked password back: the stored one stays, the new address is written
        assertEquals(0, saveConfig(null, Collections.singletonList(server(id, "10.0.0.2", "")), currentTables(), null).getCode());
        stored = monitoring.getServerMonitor(TOKEN).getObj();
        assertEquals(1, stored.size());
        assertEquals("10.0.0.2", stored.get(0).getIp());
        assertEquals("secret", stored.get(0).getPassword());
        // The home view blanks the password, although getServerMonitor returns the stored one.
        assertEquals("", monitoring.getDataTableDTOResultEntity("Statistics", TOKEN).getObj().getServerMonitorVOList().get(0).getPassword());

        ServerMonitorVO single = server(null, "10.0.0.3", "p3");
        // saveServerMonitor adds one server without removing the other, unlike the full
        // configuration save.
        monitoring.saveServerMonitor(single);
        assertEquals(2, monitoring.getServerMonitor(TOKEN).getObj().size());

        // an empty list removes them all
        assertEquals(0, saveConfig(null, Collections.emptyList(), currentTables(), null).getCode());
        assertTrue(monitoring.getServerMonitor(TOKEN).getObj().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void f3_dashboardTables() throws SQLException {
        platformRow();
        assertEquals(0, saveConfig(null, null, tables(APPLY_PERSON, APPLY_CONTACT), null).getCode());
        Map<String, Object> map = monitoring.getTableStatisticsList().getObj();
        List<TableStatisticsVO> list = (List<TableStatisticsVO>) map.get("tableStatisticsVOList");
        assertEquals(Arrays.asList(APPLY_PERSON, APPLY_CONTACT), list.stream().map(TableStatisticsVO::getTableId).collect(Collectors.toList()));
        assertEquals(Arrays.asList("人口基本信息", "人口联系方式"), list.stream().map(TableStatisticsVO::getTableName).collect(Collectors.toList()));
        // Order starts at 1 and follows the position in the list sent.
        assertEquals(Arrays.asList(1, 2), list.stream().map(TableStatisticsVO::getOrder).collect(Collectors.toList()));
        // Expected count read directly from the business database.
        assertEquals(businessCount("apply_person"), list.get(0).getDataCount());
        // notExistEntityIds would list dashboard ids the application platform does not know; here
        // there are none.
        assertTrue(((List<String>) map.get("notExistEntityIds")).isEmpty());

        // drag (stored ids): the contact table first
        DragDataTableDTO drag = new DragDataTableDTO();
        // Drag takes the stored numeric ids, not the Apply_ names, in the new display order.
        drag.setIds(Arrays.asList("20012003", "20012002"));
        assertTrue(monitoring.dragDataTable(drag).getObj());
        list = (List<TableStatisticsVO>) monitoring.getTableStatisticsList().getObj().get("tableStatisticsVOList");
        assertEquals(Arrays.asList(APPLY_CONTACT, APPLY_PERSON), list.stream().map(TableStatisticsVO::getTableId).collect(Collectors.toList()));

        // delete one, then add it again through the configuration
        assertTrue(monitoring.deleteDataTableById("20012003").getObj());
        // An unknown id returns false rather than an error code.
        assertFalse(monitoring.deleteDataTableById("no-such-table").getObj());
        list = (List<TableStatisticsVO>) monitoring.getTableStatisticsList().getObj().get("tableStatisticsVOList");
        assertEquals(Collections.singletonList(APPLY_PERSON), list.stream().map(TableStatisticsVO::getTableId).collect(Collectors.toList()));
        // Apply_2001_2999 is accepted by the save but names no known table, so the first read
        // returns it with an empty name.
        assertEquals(0, saveConfig(null, null, tables(APPLY_PERSON, APPLY_CONTACT, "Apply_2001_2999"), null).getCode());
        list = (List<TableStatisticsVO>) monitoring.getTableStatisticsList().getObj().get("tableStatisticsVOList");
        assertEquals(Arrays.asList("人口基本信息", "人口联系方式", ""), list.stream().map(TableStatisticsVO::getTableName).collect(Collectors.toList()));
        // a table the application platform no longer has is dropped from the dashboard when it is read
        list = (List<TableStatisticsVO>) monitoring.getTableStatisticsList().getObj().get("tableStatisticsVOList");
        // Because that first read dropped the unknown table, this second read has only the two
        // known ones.
        assertEquals(Arrays.asList(APPLY_PERSON, APPLY_CONTACT), list.stream().map(TableStatisticsVO::getTableId).collect(Collectors.toList()));

        // the table tree of the monitor page, pruned by name
        TableTreeDTO treeDTO = new TableTreeDTO();
        // A name that matches nothing yields an empty tree, not null.
        treeDTO.setTable_name("no-table-has-such-name");
        List<TableTreeVO> tree = monitoring.getDataTableTree(treeDTO, TOKEN).getObj();
        assertNotNull(tree);
        assertTrue(tree.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void f4_homeConfiguration() {
        // One more than the stored count, so a passing assertion proves the save wrote the value.
        int businessSystems = platformRow().getBusinessSystemCount() + 1;
        ResultEntity<?> saved = saveConfig(Collections.singletonList(recipient(null, 1L)),
                Collections.singletonList(server(null, "10.0.1.1", "pw")), tables(APPLY_PERSON), businessSystems);
        assertEquals(0, saved.getCode());
        GetDataTableDTO home = monitoring.getDataTableDTOResultEntity("Statistics", TOKEN).getObj();
        assertEquals(businessSystems, home.getServiceSupportSystem());
        assertEquals(Collections.singletonList("系统管理员"), home.getWarningRecipientVoList().stream().map(WarningRecipientVo::getUserName).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("10.0.1.1"), home.getServerMonitorVOList().stream().map(ServerMonitorVO::getIp).collect(Collectors.toList()));
        List<TableStatisticsVO> tables = (List<TableStatisticsVO>) home.getTableStatisticsVOList().get("tableStatisticsVOList");
        assertEquals(Collections.singletonList(APPLY_PERSON), tables.stream().map(TableStatisticsVO::getTableId).collect(Collectors.toList()));

        // a table id of no platform: refused as a failed save
        ResultEntity<?> refused = saveConfig(null, null, tables("Nowhere_1_2"), null);
        assertEquals(StatusCodeEnum.DATA_MONITOR_SAVE_CONFIG_FAILED.getCode(), refused.getCode());
    }

    @Test
    void f5_resourceStatistics() {
        // The last row returned is the platform-wide one; it has no directory id.
        List<ResourceMonitorPO> rows = jobs.updateResourceMonitor().getObj();
        ResourceMonitorPO row = rows.get(rows.size() - 1);
        assertNotNull(row, "the platform-wide row is computed and stored");
        assertNull(row.getSpecificDirId());
        assertEquals(dataStandardClient.getCodeTableCount("Statistics", "0").getObj(), row.getCodeTableCount());
        assertEquals(dataStandardClient.getDataItemCount("Statistics", "0").getObj(), row.getMetadataCount());
        assertEquals(dataApplyClient.getSpecialDatabaseCount("0").getObj(), row.getSpecialDatabaseCount());
        assertEquals(dataApplyClient.getApplyInterfaceCount("0").getObj(), row.getApplyInterfaceCount());
        // Only a lower bound is checked against the collection count.
        assertTrue(row.getTotalDataCount() >= dataApplyClient.getDataMonitorDetails("0").getObj().getTotalCollectionCount());

        ResourceMonitorVO shown = monitoring.getResourceMonitor(null, null).getObj();
        // The view turns each count into a string, the number followed by a unit suffix.
        assertEquals(row.getBusinessSystemCount() + "个", shown.getBusinessSystemCount());
        assertEquals(row.getTotalDataCount() + "条", shown.getTotalDataCount());
        assertEquals(row.getCodeTableCount() + "个", shown.getCodeTableCount());
        assertTrue(monitoring.getMonitorData().getObj().getDataDiskSpace().endsWith("GB"));

        // disk space units of a directory row (sizes in KB)
        ResourceMonitorPO dirRow = new ResourceMonitorPO();
        dirRow.setId(WorkerId.getNextId(Long.class));
        dirRow.setSpecificDirId(WorkerId.getNextId(Long.class));
        dirRow.setBusinessSystemCount(3);
        dirRow.setTotalDataCount(10);
        // 1572864 KB / 1024 / 1024 = 1.5 GB, so this size is shown as 1.5GB, while the 500 below
        // is too small to leave KB.
        dirRow.setDataDiskSpace(1572864L);
        dirRow.setManagePlatDataDiskSpace(500L);
        dirRow.setUpdateTime(new Date());
        baseDao.save(dirRow);
        try {
            ResourceMonitorVO dir = monitoring.getResourceMonitor(null, dirRow.getSpecificDirId()).getObj();
            assertEquals("1.5GB", dir.getDataDiskSpace());
            assertEquals("500KB", dir.getManagePlatDataDiskSpace());
            assertEquals("3个", dir.getBusinessSystemCount());
            assertEquals("10条", dir.getTotalDataCount());
            assertEquals("0条", dir.getPlatFileCount());
            // Passing GB forces the unit, so 500 KB, about 0.0005 GB, is shown as 0GB.
            assertEquals("0GB", monitoring.getResourceMonitor("GB", dirRow.getSpecificDirId()).getObj().getManagePlatDataDiskSpace());
            // a directory without a row: zeros
            assertEquals("0KB", monitoring.getResourceMonitor(null, WorkerId.getNextId(Long.class)).getObj().getDataDiskSpace());
        } finally {
            // The inserted directory row is removed even if an assertion fails.
            baseDao.delete(dirRow.getId(), ResourceMonitorPO.class);
        }
    }

    @Test
    void f6_interfaceHealth() {
        alarmRecipientUser1();
        // nanoTime makes the names unique, so the SMS and message counts only match this run.
        String name = "svc" + System.nanoTime();
        InterfaceServiceMonitorPO down = new InterfaceServiceMonitorPO();
        down.setId(WorkerId.getNextId(Long.class));
        down.setName(name + "-down");
        // An endpoint expected to fail is stored with status 1; a reachable user lookup is stored
        // with status 0, so the job must flip both.
        down.setUrl("/mispt-core/no/such/endpoint");
        down.setStatus(1);
        InterfaceServiceMonitorPO up = new InterfaceServiceMonitorPO();
        up.setId(WorkerId.getNextId(Long.class));
        up.setName(name + "-up");
        up.setUrl("/mispt-core/user/getUserVOById/1/" + TOKEN);
        up.setStatus(0);
        baseDao.save(down);
        baseDao.save(up);
        try {
            // After the job, the unreachable endpoint holds 0 and the reachable one holds 1.
            assertTrue(jobs.updateInterfaceServiceMonitor().getObj());
            Map<Long, Integer> status = monitoring.getInterfaceServiceMonitorList().getObj().stream()
                    .collect(Collectors.toMap(InterfaceServiceMonitorVO::getId, InterfaceServiceMonitorVO::getStatus));
            assertEquals(0, status.get(down.getId()));
            assertEquals(1, status.get(up.getId()));
            // Only the down service raises an SMS, and it goes to user 1's phone; both services
            // get a front-end message.
            assertEquals(1, sms("INTERFACE_SERVICE_ALARM", "[" + name + "-down]"));
            assertEquals(0, sms("INTERFACE_SERVICE_ALARM", "[" + name + "-up]"));
            assertTrue(core().sentSms().stream().anyMatch(sms -> sms.getString("content").contains(name + "-down")
                    && sms.getJSONArray("phoneNumbers").contains("13800000001")));
            assertEquals(1, messages("defaultInterfaceMonitorUser", name + "-down"));
            assertEquals(1, messages("defaultInterfaceMonitorUser", name + "-up"));

            // still down: pushed again, but no second SMS within the interval
            jobs.updateInterfaceServiceMonitor();
            assertEquals(1, sms("INTERFACE_SERVICE_ALARM", "[" + name + "-down]"));
            assertEquals(2, messages("defaultInterfaceMonitorUser", name + "-down"));
            assertEquals(1, messages("defaultInterfaceMonitorUser", name + "-up"));
        } finally {
            baseDao.delete(down.getId(), InterfaceServiceMonitorPO.class);
            baseDao.delete(up.getId(), InterfaceServiceMonitorPO.class);
            // The interval key is per monitor id; removing it lets a rerun send an SMS again.
            jedisUtil.removeObject(down.getId() + ":send_sms_interval", String.class);
        }
    }

    /**
     * Start and end are the same instant; the year of start decides which table the split job
     * moves the row to.
     */
    private static InterfaceInvokeDetailPO invocation(Date start, Long interfaceId, Long userId) {
        InterfaceInvokeDetailPO po = new InterfaceInvokeDetailPO();
        po.setId(WorkerId.getNextId(Long.class));
        po.setInterfacePlatCode(0);
        po.setInterfaceId(interfaceId);
        po.setInvokeUserId(userId);
        po.setInvokeStatus(1);
        po.setInvokeStartTime(start);
        po.setInvokeEndTime(start);
        po.setElapsedTime(5L);
        po.setIsDelete(0);
        return po;
    }

    @Test
    @SuppressWarnings("unchecked")
    void f7_invocationRecords() {
        // The Statistics database is used directly for the table checks and clean-up.
        DataStructProvider statistics = DataStructProvider.getDataBaseProvider("Statistics").getObj();
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        String yearTable = "dc_interface_invoke_detail_" + lastYear;
        // The yearly table is dropped first, so the split job has to create it.
        statistics.execCustomSql("drop table if exists " + yearTable, new HashMap<>());
        Calendar lastYearDate = Calendar.getInstance();
        lastYearDate.add(Calendar.YEAR, -1);
        // Same interface and user, one call dated a year back and one dated now.
        InterfaceInvokeDetailPO old = invocation(lastYearDate.getTime(), 4101L, 4401L);
        InterfaceInvokeDetailPO now = invocation(new Date(), 4101L, 4401L);
        baseDao.save(old);
        baseDao.save(now);
        try {
            MonitorQueryDTO query = new MonitorQueryDTO();
            query.setPageIndex(0);
            query.setPageSize(1000);
            List<InterfaceInvokeRecordVO> records = monitoring.getInterfaceInvokeRecordList("Statistics", TOKEN, query).getObj();
            InterfaceInvokeRecordVO record = records.stream().filter(vo -> vo.getInterfaceId() == 4101L).findFirst().get();
            assertEquals("人口信息采集接口", record.getInterfaceName());
            Map<String, Object> detail = monitoring.getInterfaceInvokeDetail(query, "Statistics", TOKEN, 4101L).getObj();
            List<InterfaceInvokeDetailVO> details = (List<InterfaceInvokeDetailVO>) detail.get("interfaceInvokeDetailVOList");
            // totalCount matches the list size because a page size of 1000 covers every fixture
            // row.
            assertEquals(detail.get("totalCount"), details.size());
            // The newest invocation comes first, ahead of last year's.
            assertEquals(now.getId(), details.get(0).getId());
            assertEquals("gaj_user", details.get(0).getInvokeUserName());

            // the yearly split: last year's invocations move to their own table, once
            jobs.checkInterfaceInvokeDetailTable();
            assertTrue(statistics.isExistsTable(yearTable));
            // Each row ends up in exactly one table: old only in the yearly table, now only in the
            // main one.
            assertEquals(1, statistics.execCountSql("select count(*) from " + yearTable + " where id = " + old.getId(), new HashMap<>()));
            assertEquals(0, statistics.execCountSql("select count(*) from " + yearTable + " where id = " + now.getId(), new HashMap<>()));
            assertEquals(1, statistics.execCountSql("select count(*) from dc_interface_invoke_detail where id = " + now.getId(), new HashMap<>()));
            assertEquals(0, statistics.execCountSql("select count(*) from dc_interface_invoke_detail where id = " + old.getId(), new HashMap<>()));
            // A last-year row added after the first split stays in the main table when the job
            // runs again.
            baseDao.save(invocation(lastYearDate.getTime(), 4102L, 4401L));
            jobs.checkInterfaceInvokeDetailTable();
            assertEquals(1, statistics.execCountSql("select count(*) from dc_interface_invoke_detail where interface_id = 4102", new HashMap<>()));
        } finally {
            // Clean-up by interface id also catches the 4102 row, whose id the test never kept.
            statistics.execCustomSql("delete from dc_interface_invoke_detail where interface_id in (4101, 4102)", new HashMap<>());
            statistics.execCustomSql("drop table if exists " + yearTable, new HashMap<>());
        }
    }

    @Test
    void f8_tableRowCounts() throws SQLException {
        platformRow();
        assertEquals(0, saveConfig(null, null, tables(APPLY_PERSON, APPLY_CONTACT), null).getCode());
        for (String id : Arrays.asList("20012002", "20012003")) {
            TableStatisticsPO stale = new TableStatisticsPO();
            stale.setTableId(id);
            // -1 marks the counts as stale, so matching counts afterwards prove that the job
            // rewrote them.
            stale.setDataCount(-1);
            baseDao.updateSelective(stale);
        }
        assertTrue(jobs.updateTableStatistics(0, TOKEN).getObj());
        Map<String, Integer> counts = statisticsDao().getAllTableStatisticsList().stream()
                .collect(Collectors.toMap(TableStatisticsPO::getTableId, TableStatisticsPO::getDataCount, (a, b) -> a));
        assertEquals(businessCount("apply_person"), counts.get("20012002"));
        assertEquals(businessCount("apply_person_contact"), counts.get("20012003"));
    }

    @Test
    void f9_dataPushMonitoring() {
        alarmRecipientUser1();
        // Clears push user 2802's interval key so an earlier run cannot hold back the expected
        // SMS.
        jedisUtil.removeObject("2802:send_sms_interval", String.class);
        // A push user the application platform does not have; reading the list is expected to drop
        // it, leaving two rows.
        DataPushMonitorPO stale = new DataPushMonitorPO();
        stale.setInterfaceUserId(WorkerId.getNextId(Long.class));
        stale.setInterfaceUserCnName("stale");
        stale.setPushStatus(1);
        stale.setIsDelete(0);
        monitoringDao.batchInsertDataPush(Collections.singletonList(stale));
        // Counts are taken before the call, because earlier tests may already have recorded
        // matching messages.
        long smsBefore = sms("PUSH_MONITOR_ALARM", "[民政局]");
        long pushBefore = messages("defaultDataPushMonitorUser", "民政局");

        // Reading the list refreshes the stored push users and alarms the failing one, as the SMS
        // and message counts below show.
        List<DataPushMonitorVo> list = monitoring.getDataPushMonitorList("Statistics", TOKEN).getObj();
        Map<Long, DataPushMonitorVo> byUser = list.stream().collect(Collectors.toMap(DataPushMonitorVo::getInterfaceUserId, vo -> vo));
        assertEquals(2, list.size(), "the stored push users are those of the application platform");
        // 2801 has push status 1 and 2802 has 0, and only 2802's name appears in the alarm.
        assertEquals(1, byUser.get(2801L).getPushStatus());
        assertEquals(0, byUser.get(2802L).getPushStatus());
        assertEquals("民政局", byUser.get(2802L).getInterfaceUserName());
        assertEquals(smsBefore + 1, sms("PUSH_MONITOR_ALARM", "[民政局]"));
        assertEquals(pushBefore + 1, messages("defaultDataPushMonitorUser", "民政局"));

        // a second run: same rows, pushed again, no second SMS
        assertTrue(jobs.updateDataPushMonitor().getObj());
        // Still two rows, so the rerun updates the stored rows rather than appending.
        assertEquals(2, statisticsDao().getDataPushMonitorList().size());
        assertEquals(smsBefore + 1, sms("PUSH_MONITOR_ALARM", "[民政局]"));
        assertEquals(pushBefore + 2, messages("defaultDataPushMonitorUser", "民政局"));
    }

    /**
     * Row type for commonQuery; Lombok generates the accessors, and the field names correspond to
     * the probe table's id and probe_name columns.
     */
    @Data
    public static class F11ProbeRowPO {
        private Long id;
        private String probeName;
    }

    @Test
    void f11_pushSmsAndQuery() throws SQLException {
        String mark = "mark" + System.nanoTime();
        // The recorded message must go to the given user, with a JSON body that carries the
        // msgCode.
        assertTrue(commonFun.pushFrontEnd(Collections.singletonMap("name", mark), "DataCenterMonitor", "someUser", "100000000000000000"));
        JSONObject pushed = core().messages().stream().filter(msg -> msg.getString("body").contains(mark)).findFirst().get();
        assertEquals("someUser", pushed.getString("user"));
        assertEquals("DataCenterMonitor", JSONObject.parseObject(pushed.getString("body")).getString("msgCode"));

        alarmRecipientUser1();
        Map<String, String> params = new HashMap<>();
        params.put("content", "[" + mark + "]");
        params.put("time", "now");
        // With user 1 as the only recipient, the SMS goes to exactly that one phone.
        SendShortMessageDTO sent = commonFun.sendShort("INTERFACE_SERVICE_ALARM", params, mark, "0");
        assertEquals(Collections.singletonList("13800000001"), sent.getPhoneNumbers());
        assertEquals(1, sms("INTERFACE_SERVICE_ALARM", "[" + mark + "]"));

        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dc_business", "root", "");
             Statement statement = connection.createStatement()) {
            // commonQuery is given only a data source, a platform and the row class, and the
            // assertion expects it to return this table's two rows.
            statement.execute("create table if not exists dc_f11_probe_row (id bigint primary key, probe_name varchar(50))");
            statement.execute("delete from dc_f11_probe_row");
            statement.execute("insert into dc_f11_probe_row values (1, 'a'), (2, 'b')");
            try {
                DCQueryModelDTO query = new DCQueryModelDTO();
                query.setDataSourceId(1L);
                query.setPlatCode("Collection");
                List<F11ProbeRowPO> rows = commonFun.commonQuery(query, F11ProbeRowPO.class);
                assertEquals(Arrays.asList("a", "b"), rows.stream().map(F11ProbeRowPO::getProbeName).sorted().collect(Collectors.toList()));
                // An unknown data source id makes commonQuery return null instead of throwing.
                query.setDataSourceId(-1L);
                assertNull(commonFun.commonQuery(query, F11ProbeRowPO.class));
            } finally {
                // The probe table is dropped even when an assertion fails.
                statement.execute("drop table dc_f11_probe_row");
            }
        }
    }

    @Test
    void feignFallbacks() throws ClassNotFoundException {
        // Each listed Feign client must name a fallback that implements the client and exists as
        // exactly one bean.
        for (String client : Arrays.asList("CoreClient", "DataApplyClient", "DataETLClient", "DataInterfaceClient",
                "DataStandardClient", "IndicatorClient", "OfficeOnlineClient", "ReportClient", "ResourceClient")) {
            Class<?> type = Class.forName("com.prirera.data.resource.client." + client);
            Class<?> fallback = type.getAnnotation(FeignClient.class).fallback();
            assertTrue(type.isAssignableFrom(fallback), client + " names a fallback of its type");
            assertEquals(1, applicationContext.getBeanNamesForType(fallback).length, client + "'s fallback is a bean");
        }
    }
}
