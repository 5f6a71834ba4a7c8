/*
 * Runs the data center's scheduled monitoring jobs. It recomputes a resource-monitor summary row
 * for the whole platform and for each configured directory, checks interface services through the
 * gateway, refreshes per-table row counts and syncs data-push monitor records. The summary job
 * walks the item-info directories of each platform and category, asks each backing database for
 * disk space and row counts, adds figures from platform query services and remote clients, and
 * then inserts the row or selectively updates it. Before that, it moves the interface-invoke
 * detail table into a per-year table once a year has ended. Platform services come from a map
 * filled at startup, and every call shares the static configuration and the last-run date.
 */
package com.prirera.data.resource.service.monitor.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.core.client.MessageClient;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO;
import com.prirera.data.center.entity.vo.statistics.CommonDataCountVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.client.ResourceClient;
import com.prirera.data.resource.dao.monitor.IMonitoringPlatformDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.monitor.DataPushMonitorPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceServiceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.ResourceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.TableStatisticsPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.entity.vo.monitor.ApplyDataMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.file.IFTPFileService;
import com.prirera.data.resource.service.file.impl.FileInfoTableManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.monitor.ICudDataService;
import com.prirera.data.resource.service.monitor.IPlatCommonDataQueryService;
import com.prirera.data.resource.service.monitor.IQuartzJobService;
import com.prirera.data.resource.service.resourceutil.ICommonFun;
import com.prirera.data.resource.service.specialdatabase.IResSpecialDatabase;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.SmsLogUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.HttpClientUtil;
import com.prirera.framework.utils.JedisUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * The class is a refresh-scoped Spring bean, but GATEWAY_URL, SPECIFIC_DIRS and COMPARE_DATE are
 * static. They are therefore shared by every instance the scope creates and keep their values when
 * the bean is rebuilt, apart from what the setters overwrite.
 */
@Service
@RefreshScope
public class QuartzJobServiceImpl implements IQuartzJobService {

    /**
     * Passed as the token id to every remote client and metadata manager call in this class, so
     * all of these lookups run under this fixed token rather than a caller's.
     */
    private static final String DEFAULT_TOKEN = "0";

    /**
     * Suffix of the Redis keys that throttle SMS alarms. A key looks like
     * "<id>:send_sms_interval", and while it exists no further SMS is sent for that id.
     */
    private static final String SEND_SMS_INTERVAL = "send_sms_interval";

    /**
     * Name of the system column summed in getFileDiskSpace. Its values are divided by DATA_UNIT
     * before they are reported.
     */
    public static final String SYS_FILE_SIZE = "lzdc_sys_file_size";

    /**
     * Only an exact HTTP 200 counts as healthy in updateInterfaceServiceMonitor. Any other code,
     * including other 2xx codes, marks the interface abnormal.
     */
    private final static Integer SUCCESS_CODE = 200;

    /**
     * Written by setMessageUrl when the bean is injected, and used as the prefix of every
     * monitored interface path in updateInterfaceServiceMonitor.
     */
    private static String GATEWAY_URL;

    /**
     * Integer divisor for file sizes. For example, a summed size of 5000 becomes 5000 / 1024 = 4,
     * and the remainder is dropped.
     */
    private final static Integer DATA_UNIT = 1024;

    /**
     * 要统计的特定目录
     */
    private static List<String> SPECIFIC_DIRS = new ArrayList<>();

    /**
     * 比较日期
     */
    private static String COMPARE_DATE = "";

    /**
     * Setter injection is used so that the static GATEWAY_URL field can receive a property value.
     * Spring cannot inject into a static field directly.
     */
    @Value("${data-center.site-request-url.gateway:null}")
    public void setMessageUrl(String gatewayUrl) {
        GATEWAY_URL = gatewayUrl;
    }

    /**
     * Entries are separated by "|", and each entry is "platCode,dirId,dataCategory", e.g.
     * "Manage,123,1|Apply,456,2". Entries replace the previous contents of a static list.
     */
    @Value("${data-center.monitor-specific-dir:}")
    public void setSpecificDir(String specificDir) {
        // The list is cleared first so that calling the setter again replaces the configured
        // entries instead of appending to them.
        SPECIFIC_DIRS.clear();
        if (!StringUtils.isEmpty(specificDir)) {
            // Without a separator the whole value is kept as a single entry. Entries are not
            // checked here; updateResourceMonitor splits and parses them later.
            if (specificDir.contains("|")) {
                String[] dirConfigs = specificDir.split("\\|");
                SPECIFIC_DIRS.addAll(Arrays.stream(dirConfigs).collect(Collectors.toList()));
            } else {
                SPECIFIC_DIRS.add(specificDir);
            }
        }
    }

    @Autowired
    ApplicationContext applicationContext;

    @Autowired
    CoreClient coreClient;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataApplyClient dataApplyClient;

    @Autowired
    MonitoringPlatformServiceImpl monitoringPlatform;

    @Autowired
    MessageClient messageClient;

    /**
     * Default-datasource DAO. It reads the interface service list and batch-inserts data-push
     * rows, while most statistics reads go through
     * ServiceUtil.getMonitoringStatisticsDao("Statistics", ...).
     */
    @Autowired
    IMonitoringPlatformDao monitoringPlatformDao;

    @Autowired
    ICudDataService iCudDataService;

    /**
     * Maps a platform's integer code, taken from DCConst.PLAT_CODE_MAP, to the query service for
     * that platform. It is filled once in init and read by the summary job and both table-count
     * methods.
     */
    private Map<Integer, IPlatCommonDataQueryService> platServiceMap;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    @Autowired
    JedisUtil jedisUtil;

    @Autowired
    ICommonFun iCommonFun;

    /**
     * Generic DAO used to insert a new ResourceMonitorPO and to apply updateSelective on monitor
     * and table-statistics rows.
     */
    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    ResourceClient resourceClient;

    @Autowired
    IFTPFileService fileService;

    @Autowired
    IResSpecialDatabase resSpecialDatabase;

    /**
     * Runs after injection so that platServiceMap is filled before any scheduled method reads it.
     */
    @PostConstruct
    public void init() {
        initPlatServiceMap();
    }

    private void initPlatServiceMap() {
        // The map is rebuilt from scratch. Each call replaces the previous map rather than merging
        // into it.
        platServiceMap = new HashMap<>();
        Map<String, IPlatCommonDataQueryService> beansOfType = applicationContext.getBeansOfType(IPlatCommonDataQueryService.class);

        for (IPlatCommonDataQueryService platService : beansOfType.values()) {
            String defaultCode = platService.getDefaultCode();
            // A bean whose default code has no entry in PLAT_CODE_MAP gets a null here and is left
            // out of the map. If two beans resolve to the same integer, the one seen later in the
            // iteration wins.
            Integer platInt = DCConst.PLAT_CODE_MAP.get(defaultCode);

            if (platInt != null) {
                platServiceMap.put(platInt, platService);
            }
        }
    }

    /**
     * Entry point of the summary job. It first rolls the invoke-detail table over if needed, then
     * builds one monitor row per configured directory and one for the whole platform, and returns
     * them in that order.
     */
    @Override
    public ResultEntity<List<ResourceMonitorPO>> updateResourceMonitor() {
        // A rollover failure is only logged, so the resource statistics are still computed on that
        // run.
        try {
            //检测接口调用记录表是否是按年分表
            checkInterfaceInvokeDetailTable();
        } catch (Exception e) {
            LogHelper.error("接口调用记录详情按年分表-定时任务中检测是否跨年操作异常", ExceptionUtil.getStackTraceMsg(e));
        }
        List<ResourceMonitorPO> result = new ArrayList<>();
        // 是否在当前任务中，需要处理今日采集信息（每天首次时为true）
        Boolean isHanleTodayCollect = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dateFormat.format(new Date());
        LogHelper.info("updateResourceMonitor同步时间：（" + COMPARE_DATE + "--" + currentDate);
        // On the first run after startup the date is only recorded and the flag stays false. The
        // flag turns true only when a later run sees a date different from the stored one. For
        // example, stored "…-01" and current "…-02" gives true and stores "…-02".
        if (StringUtils.isEmpty(COMPARE_DATE)) {
            COMPARE_DATE = currentDate;
        } else {
            if (!currentDate.equals(COMPARE_DATE)) {
                COMPARE_DATE = currentDate;
                isHanleTodayCollect = true;
            }
        }
        // Specific directories are processed before the whole-platform row on every run, each
        // through the same private overload.
        if (!CollectionUtils.isEmpty(SPECIFIC_DIRS)) {
            for (int i = 0; i < SPECIFIC_DIRS.size(); i++) {
                String config = SPECIFIC_DIRS.get(i);
                // Each entry must contain at least three comma-separated parts: platform code,
                // directory id and data category. A shorter entry or a non-numeric id or category
                // throws out of this loop, and the remaining entries and the whole-platform row
                // are then skipped on that run.
                String[] singleInfo = config.split(",");
                String platcode = singleInfo[0];
                Long dirId = Long.valueOf(singleInfo[1]);
                Integer dataCategory = Integer.parseInt(singleInfo[2]);
                // If the private overload fails, it returns a success result with a null object,
                // so the returned list can hold a null element for that directory.
                ResourceMonitorPO resourceMonitorPO = updateResourceMonitor(dirId, platcode, dataCategory, isHanleTodayCollect).getObj();
                LogHelper.info("计算特定目录的数据结果：" + JSON.toJSONString(resourceMonitorPO));
                result.add(resourceMonitorPO);
            }
        }
        // Null directory, platform and category keys select the whole-platform monitor row.
        result.add(updateResourceMonitor(null, null, null, isHanleTodayCollect).getObj());
        return ResultEntity.successMessage(result);
    }

    /**
     * Builds or refreshes one monitor row. For a directory, the counts are limited to the entities
     * under that directory and its descendants; with a null dirId, every platform and category is
     * counted. The stored row is then read back and returned.
     */
    private ResultEntity<ResourceMonitorPO> updateResourceMonitor(Long dirId, String platCode, Integer dataCategory, Boolean isHanleTodayCollect) {
        try {
            // The row starts with every counter at zero and either the id of the existing row or
            // creation defaults for a new one.
            ResourceMonitorPO update = getInitResourceMonitorUpdatePO(dirId, platCode, dataCategory);
            // 如果是非特殊目录，下面查询的实体id集合为全部实体集合id
            List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = null;
            // 选中目录及子目录实体id集合
            List<Long> entityIds = null;

            // A non-null dirId always comes with a platform code and a category from the
            // configuration. Those three values also key the stored row.
            if (dirId != null) {
                resAndDataDirectoryDTOList = MetadataManager.selectRecursionChildDirByDirId(dirId, platCode, dataCategory);
                //获取实体id
                List<Long> dirIds = resAndDataDirectoryDTOList.stream().map(ResAndDataDirectoryDTO::getDirectoryId).collect(Collectors.toList());
                Map<Long, Long> dirIdWithEntityId = MetadataManager.getEntityIdsByDirectoryIds(dirIds, dataCategory, platCode, DEFAULT_TOKEN);
                // Directories without an entity map to null and are dropped, so entityIds holds
                // only real entity ids.
                entityIds = dirIdWithEntityId.values().stream().filter(Objects::nonNull).collect(Collectors.toList());

                // When the directory tree has no entities, the zeroed row is returned without
                // being saved or read back.
                if (CollectionUtils.isEmpty(entityIds)) {
                    return ResultEntity.successMessage(update);
                }
            }

            // For a directory, the directory list is passed so only that tree is scanned. For the
            // whole platform, the null list makes getDataMonitorDetails walk every platform and
            // category.
            Map<String, Object> dataMonitorDetailsRet = getDataMonitorDetails(resAndDataDirectoryDTOList, platCode, dataCategory);
            handDataMonitorDetailsRet(update, dataMonitorDetailsRet);

            // This count only covers entity tables that have a data source, counted during the
            // directory walk. The platform table counts are added to it below.
            Integer totalTableCount = (Integer) dataMonitorDetailsRet.get("totalTableCount");
            // entityIds is null for the whole platform, which makes getFieldCount ask for the
            // count of all fields.
            Integer allFieldCount = getFieldCount(entityIds);

            // The code table count is platform-wide and is not narrowed by the directory's
            // entities.
            Integer codeTableCount = (Integer) dataStandardClient.getCodeTableCount("Statistics", DEFAULT_TOKEN).getObj();
            update.setCodeTableCount(codeTableCount);
            update.setTotalTableCount(totalTableCount);
            update.setTotalFieldCount(allFieldCount);

            LogHelper.info("获取到监控数据1：" + JSON.toJSONString(update));
            // Each registered platform service adds its own figures to the running counters on the
            // row.
            for (Integer platCodeKey : platServiceMap.keySet()) {
                // When a directory row is being built, only the service whose integer code matches
                // that directory's platform is consulted.
                if (!StringUtils.isEmpty(platCode) &&
                        !DCConst.PLAT_CODE_MAP.get(platCode).equals(platCodeKey)) {
                    continue;
                }
                IPlatCommonDataQueryService platService = platServiceMap.get(platCodeKey);
                // entityIds is empty only when dirId is null, because a directory with no entities
                // returned early. Each platform's total data count is therefore added only to the
                // whole-platform row.
                if (CollectionUtils.isEmpty(entityIds)) { // 如果是非特殊目录，查询总数量
                    LogHelper.info("获取到平台总量监控数据1：" + JSON.toJSONString(update));
                    Integer totalDataCount = platService.getTotalDataCount();
                    if (totalDataCount != null) {
                        update.setTotalDataCount(update.getTotalDataCount() + totalDataCount);
                    }
                }

                // A null result means this platform contributes no classify, table or field
                // counts.
                CommonDataCountVO commonDataCount = platService.getCommonDataCount(entityIds);
                if (commonDataCount == null) {
                    continue;
                }

                if (commonDataCount.getClassifyCount() != null) {
                    update.setClassifyCount(update.getClassifyCount() + commonDataCount.getClassifyCount());
                }

                // For example, 4 data tables and 2 file tables make 6, which is added to the table
                // count from the directory walk.
                Integer platTableCount = calculateTableCount(commonDataCount);
                if (platTableCount != null) {
                    update.setTotalTableCount(update.getTotalTableCount() + platTableCount);
                }

                Integer totalFieldCount = calculateFieldCount(commonDataCount);
                if (totalFieldCount != null) {
                    update.setTotalFieldCount(update.getTotalFieldCount() + totalFieldCount);
                }
            }

            // 接口数量
            LogHelper.info("获取到监控数据2：" + JSON.toJSONString(update));
            // The bean is looked up on every run. A null entityIds asks for the
            // collection-interface count without an entity filter.
            CollectionDataQueryImpl collectionPlatQuery = applicationContext.getBean(CollectionDataQueryImpl.class);
            Integer collectionInterfaceCount = collectionPlatQuery.getCollectionInterfaceCount(entityIds, DEFAULT_TOKEN);
            update.setCollectionInterfaceCount(collectionInterfaceCount);

            // 开放平台标签 特种库数量、接口数量
            ApplyDataQueryImpl applyPlatQuery = applicationContext.getBean(ApplyDataQueryImpl.class);
            // The special-database and apply-interface counts are platform-wide, so directory rows
            // get the same values as the whole-platform row.
            Integer specialDatabaseCount = applyPlatQuery.getSpecialDatabaseCount();
            update.setSpecialDatabaseCount(specialDatabaseCount);
            Integer applyInterfaceCount = applyPlatQuery.getApplyInterfaceCount();
            update.setApplyInterfaceCount(applyInterfaceCount);
            // 标准平台标签 元数据数量
            Integer dataItemCount = (Integer) dataStandardClient.getDataItemCount("Statistics", DEFAULT_TOKEN).getObj();
            // The metadata count also comes from the standard platform and is not limited by
            // directory.
            update.setMetadataCount(dataItemCount);

            //存在更新，不存在新增
            saveResourceMonitorToDB(isHanleTodayCollect, update);

            // The row is read back after saving, so the caller gets the stored values. Fields left
            // out of a selective update keep their earlier values.
            ResourceMonitorPO resourceMonitor = ServiceUtil.getMonitoringStatisticsDao("Statistics", IMonitoringPlatformDao.class)
                    .getResourceMonitor(dirId, platCode, dataCategory);
            return ResultEntity.successMessage(resourceMonitor);
        } catch (Exception ex) {
            // The failure is logged locally and also published through the message queue, and the
            // caller gets a success result with a null object.
            LogHelper.info("资源监控表数据更新失败" + ExceptionUtil.getStackTraceMsg(ex));
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "资源监控表数据更新失败", "Statistics", DEFAULT_TOKEN);
            return ResultEntity.successMessage(null);
        }

    }

    /**
     * A row without an id is new and is fully inserted with a generated id. An existing row is
     * updated selectively.
     */
    private void saveResourceMonitorToDB(Boolean isHanleTodayCollect, ResourceMonitorPO update) {
        if (update.getId() == null) {
            update.setId(WorkerId.getNextId(Long.class));
            baseDao.save(update);
        } else {
            // On runs that are not the first of a new day, the two today counts are set to null
            // before updateSelective. Only the other computed fields carry values into the update.
            if (!isHanleTodayCollect) {
                update.setTodayCollectionCount(null);
                update.setTodayCollectionFileCount(null);
                LogHelper.info("无需同步今日采集信息");
            }
            baseDao.updateSelective(update);
        }
    }

    /**
     * Asks the standard platform for a field count: all fields when entityIds is null, otherwise
     * only fields of the listed entities. A null reply or an exception gives 0.
     */
    private Integer getFieldCount(List<Long> entityIds) {
        Integer allFieldCount = 0;
        try {
            // Spring's StringUtils.isEmpty is true for null but false for an empty list. An empty
            // list would take the by-ids branch, but updateResourceMonitor returns early before
            // calling this with one.
            if (StringUtils.isEmpty(entityIds)) {
                allFieldCount = (Integer) dataStandardClient.getAllFieldCount("Standard", DEFAULT_TOKEN).getObj();
            } else {
                allFieldCount = (Integer) dataStandardClient.getFieldCountByEntityIds(entityIds, "Standard", DEFAULT_TOKEN).getObj();
            }
            if (allFieldCount == null) {
                allFieldCount = 0;
            }
        } catch (Exception ex) {
            LogHelper.error("获取所有平台字段数量失败", ExceptionUtil.getStackTraceMsg(ex));
        }
        return allFieldCount;
    }

    /**
     * Copies the seven values from the details map onto the row. The casts assume the Long and
     * Integer types that getDataMonitorDetailsRet stores under these keys, and the key names must
     * match exactly.
     */
    private void handDataMonitorDetailsRet(ResourceMonitorPO update, Map<String, Object> dataMonitorDetailsRet) {
        update.setTodayCollectionFileCount((Long) dataMonitorDetailsRet.get("todayFileCount"));
        update.setPlatFileCount((Long) dataMonitorDetailsRet.get("allFileCount"));
        update.setDataDiskSpace((Long) dataMonitorDetailsRet.get("allDiskSpace"));
        update.setManagePlatDataDiskSpace((Long) dataMonitorDetailsRet.get("managePlatDataSpace"));
        update.setTodayCollectionCount((Integer) dataMonitorDetailsRet.get("todayCollectionCount"));
        update.setTotalDataCount((Integer) dataMonitorDetailsRet.get("totalDataCount"));
        update.setUpdateTime(new Date());
    }

    /**
     * Yearly rollover of the interface-invoke detail table. If the live table still holds rows
     * from last year and no table named for last year exists, the live table is renamed to that
     * name, a fresh live table is created, and this year's rows are moved back into it.
     */
    @Override
    public void checkInterfaceInvokeDetailTable() {
        // For a current year Y, lastYear is Y-1 and the archive table is named
        // dc_interface_invoke_detail_{Y-1}.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int lastYear = currentYear - 1;
        IMonitoringPlatformDao statisticsDao = ServiceUtil.getMonitoringStatisticsDao("Statistics", IMonitoringPlatformDao.class);
        int lastYearDataCount = statisticsDao.selectInterfaceInvokeDetailCountByYear(String.valueOf(lastYear));
        // When the live table holds no rows from last year there is nothing to archive, so the
        // method returns before any schema work.
        if (lastYearDataCount <= 0){
            return;
        }

        // The count query and the provider lookup sit outside the try. Their exceptions reach
        // updateResourceMonitor, which logs them.
        DataStructProvider provider = DataStructProvider.getDataBaseProvider("Statistics").getObj();
        try {
            String lastYearTableName = "dc_interface_invoke_detail_" + lastYear;
            Boolean exist = provider.isExistsTable(lastYearTableName);
            // Once the archive table exists, this whole block is skipped for the rest of the year.
            // The rollover therefore runs at most once per year unless that table is dropped.
            if (!Boolean.TRUE.equals(exist)) {
                //修改当前表名为*_上一年, 并新建新表，把数据根据实际调用开始时间转移到新表，清除老表中相应的数据
                provider.renameTableName("dc_interface_invoke_detail", lastYearTableName);
                String dbType = provider.getDbType();
                // postgresql and every unrecognised database type use the PostgreSQL DDL.
                switch (dbType) {
                    case "mysql":
                        provider.execCustomSql(CREATE_TABLE_MYSQL, new HashMap<>());
                        break;
                    case "sqlserver":
                        provider.execCustomSql(CREATE_TABLE_SQL_SERVER, new HashMap<>());
                        break;
                    case "postgresql":
                    default:
                        provider.execCustomSql(CREATE_TABLE_PG, new HashMap<>());
                }
                // Copies the rows that belong to the current year from the renamed table into the
                // new live table. The returned count is only logged.
                Integer copyCount = statisticsDao.copyInterfaceInvokeDetailsByYear(String.valueOf(lastYear), String.valueOf(currentYear));
                // Runs after the copy, so this year's rows stay only in the new live table and the
                // archive keeps last year's rows.
                statisticsDao.deleteInterfaceInvokeDetailFromOldTableByYear(String.valueOf(lastYear), String.valueOf(currentYear));
                LogHelper.info("dc_interface_invoke_detail 数据跨年，已处理表名及跨年数据%d条", copyCount);
            }
        } catch (Exception e) {
            LogHelper.error("接口调用记录详情按年分表-定时任务中创建表操作异常", ExceptionUtil.getStackTraceMsg(e));
        }

    }

    /**
     * PostgreSQL layout of the live invoke-detail table. The other two DDL strings must keep the
     * same column names so the copy between years lines up.
     */
    private static final String CREATE_TABLE_PG = "CREATE TABLE IF NOT EXISTS dc_interface_invoke_detail (\n" +
            "  \"id\" int8 PRIMARY KEY,\n" +
            "  \"interface_plat_code\" int4,\n" +
            "  \"request_id\" varchar(50) COLLATE \"pg_catalog\".\"default\",\n" +
            "  \"interface_id\" int8,\n" +
            "  \"invoke_user_id\" int8,\n" +
            "  \"invoke_status\" int4,\n" +
            "  \"invoke_start_time\" timestamp(6),\n" +
            "  \"invoke_end_time\" timestamp(6),\n" +
            "  \"elapsed_time\" int8,\n" +
            "  \"invoke_ip\" varchar(50) COLLATE \"pg_catalog\".\"default\",\n" +
            "  \"failure_reason\" varchar(500) COLLATE \"pg_catalog\".\"default\",\n" +
            "  \"invoke_parameter\" text COLLATE \"pg_catalog\".\"default\",\n" +
            "  \"out_parameter\" text COLLATE \"pg_catalog\".\"default\",\n" +
            "  \"user_id\" int8,\n" +
            "  \"org_id\" int8,\n" +
            "  \"create_time\" timestamp(6),\n" +
            "  \"update_time\" timestamp(6),\n" +
            "  \"is_delete\" int4\n" +
            ")";
    /**
     * MySQL variant of the same columns, with IF NOT EXISTS and InnoDB/utf8mb4 table options.
     */
    private static final String CREATE_TABLE_MYSQL =
            "CREATE TABLE IF NOT EXISTS `dc_interface_invoke_detail`  (\n" +
                    "  `id` bigint(0) PRIMARY KEY,\n" +
                    "  `interface_plat_code` int(0) NULL DEFAULT NULL,\n" +
                    "  `request_id` varchar(50),\n" +
                    "  `interface_id` bigint(0),\n" +
                    "  `invoke_user_id` bigint(0),\n" +
                    "  `invoke_status` int(0),\n" +
                    "  `invoke_start_time` datetime(0),\n" +
                    "  `invoke_end_time` datetime(0),\n" +
                    "  `elapsed_time` bigint(0),\n" +
                    "  `invoke_ip` varchar(50),\n" +
                    "  `failure_reason` varchar(500),\n" +
                    "  `invoke_parameter` text,\n" +
                    "  `out_parameter` text,\n" +
                    "  `user_id` bigint(0),\n" +
                    "  `org_id` bigint(0),\n" +
                    "  `create_time` datetime(0),\n" +
                    "  `update_time` datetime(0),\n" +
                    "  `is_delete` int(0)\n" +
                    ") ENGINE = InnoDB CHARACTER SET = utf8mb4 COLLATE = utf8mb4_general_ci ROW_FORMAT = Dynamic";
    /**
     * The SQL Server variant has no existence guard. It succeeds here because it only runs right
     * after the rename has freed the table name.
     */
    private static final String CREATE_TABLE_SQL_SERVER =
            "CREATE TABLE [dc_interface_invoke_detail] (\n" +
                    "  [id] bigint PRIMARY KEY,\n" +
                    "  [interface_plat_code] int NULL,\n" +
                    "  [request_id] varchar(50) NULL,\n" +
                    "  [interface_id] bigint NULL,\n" +
                    "  [invoke_user_id] bigint NULL,\n" +
                    "  [invoke_status] int NULL,\n" +
                    "  [invoke_start_time] datetime2 NULL,\n" +
                    "  [invoke_end_time] datetime2 NULL,\n" +
                    "  [elapsed_time] bigint NULL,\n" +
                    "  [invoke_ip] varchar(50) NULL,\n" +
                    "  [failure_reason] varchar(500) NULL,\n" +
                    "  [invoke_parameter] varchar(max) NULL,\n" +
                    "  [out_parameter] varchar(max) NULL,\n" +
                    "  [user_id] bigint NULL,\n" +
                    "  [org_id] bigint NULL,\n" +
                    "  [create_time] datetime2 NULL,\n" +
                    "  [update_time] datetime2 NULL,\n" +
                    "  [is_delete] int NULL\n" +
                    ")";

    /**
     * Returns the seven aggregate values (disk space, Manage-platform disk space, file counts,
     * data counts and table count) in a map. A non-null directory list limits the work to those
     * directories. Otherwise every platform and category is scanned and the apply platform's own
     * figures are added.
     */
    private Map<String, Object> getDataMonitorDetails(List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList,
                                                      String dirPlatCode, Integer dirDataCategory) {
        // The running totals start at zero and are threaded through each helper call.
        Long allDiskSpace = new Long(0L), managePlatDataSpace = new Long(0L);
        Integer todayCollectionCount = 0, totalDataCount = 0, totalTableCount = 0;
        Long allFileCount = new Long(0L), todayFileCount = new Long(0L);
        // A non-null list only arrives for a configured directory, and in that case the full
        // platform scan and the apply-client figures are skipped.
        if (resAndDataDirectoryDTOList != null) {
            return getDataMonitorDetailsForSpecialDir(resAndDataDirectoryDTOList, dirPlatCode, dirDataCategory,
                    allDiskSpace, managePlatDataSpace, todayCollectionCount, totalDataCount, totalTableCount,
                    allFileCount, todayFileCount);
        }

        // The whole-platform scan covers three platforms times two categories, giving six
        // combinations.
        List<String> platCodes = new ArrayList<>();
        platCodes.add("Manage");
        platCodes.add("Collection");
        platCodes.add("Apply");

        List<Integer> dataCategorys = new ArrayList<>();
        dataCategorys.add(DCConst.DataResourceCategory.DATA);
        dataCategorys.add(DCConst.DataResourceCategory.RES);

        Map<String, Object> resultMap;
        for (String platCode : platCodes) {
            for (Integer dataCategory : dataCategorys) {
                resAndDataDirectoryDTOList = new ArrayList<>();
                // Apply resource directories are gathered per special database. The Apply DATA
                // combination matches neither branch, so its list stays empty and it adds nothing.
                if (platCode.equalsIgnoreCase("Apply") && dataCategory.equals(DCConst.DataResourceCategory.RES)) { // 开放平台的专题库
                    List<ResSpecialDatabasePurenessVO> resSpecialDatabasePurenessVOList = (List<ResSpecialDatabasePurenessVO>) resSpecialDatabase.getResSpecialDatabaseAll().getObj();
                    if (resSpecialDatabasePurenessVOList != null && !resSpecialDatabasePurenessVOList.isEmpty()) {
                        for (ResSpecialDatabasePurenessVO specialDatabasePurenessVO : resSpecialDatabasePurenessVOList) {
                            List<ResAndDataDirectoryDTO> curDirs = MetadataManager.selectAllDirectoryByDirectoryId(null, dataCategory, DCConst.MetadataDirectoryType.ITEM_INFO,
                                    null, null, platCode, specialDatabasePurenessVO.getSpecialDatabaseId());
                            if (curDirs != null && !curDirs.isEmpty()) {
                                resAndDataDirectoryDTOList.addAll(curDirs);
                            }
                        }
                    }
                } else if (!platCode.equalsIgnoreCase("Apply")) {
                    // Manage and Collection take every item-info directory of the category in a
                    // single lookup.
                    resAndDataDirectoryDTOList = MetadataManager.selectAllDirectoryByDirectoryId(null, dataCategory, DCConst.MetadataDirectoryType.ITEM_INFO,
                            null, null, platCode, null);
                }
                // Integer and Long are immutable, so the helper cannot change these locals. Its
                // results come back in the map and have to be assigned back here, or the next
                // combination would start from stale totals.
                if (resAndDataDirectoryDTOList != null && !resAndDataDirectoryDTOList.isEmpty()) {
                    resultMap = getAllDataSpaceAndDataCount(resAndDataDirectoryDTOList, dataCategory, platCode, DEFAULT_TOKEN,
                            allDiskSpace, managePlatDataSpace, todayCollectionCount, totalDataCount, allFileCount, todayFileCount,
                            totalTableCount);
                    allDiskSpace = (Long) resultMap.get("allDiskSpace");
                    managePlatDataSpace = (Long) resultMap.get("managePlatDataSpace");
                    todayCollectionCount = (Integer) resultMap.get("todayCollectionCount");
                    totalDataCount = (Integer) resultMap.get("totalDataCount");
                    todayFileCount = (Long) resultMap.get("todayFileCount");
                    allFileCount = (Long) resultMap.get("allFileCount");
                    totalTableCount = (Integer) resultMap.get("totalTableCount");
                }
            }
        }

        // 开放平台的数据，跨平台调用
        try {
            LogHelper.info("获取应用平台的数据信息前，数据条数为 ：" + totalDataCount);
            // In the whole-platform path dirPlatCode is null, so this branch always runs there and
            // adds the apply platform's figures once.
            if (StringUtils.isEmpty(dirPlatCode) ||
                    (!StringUtils.isEmpty(dirPlatCode) && "Apply".equals(dirPlatCode))) {
                // The apply platform's table disk space goes only into the overall disk space, not
                // the Manage figure, and each null field of the reply is skipped.
                ApplyDataMonitorVO applyDataMonitor = (ApplyDataMonitorVO) dataApplyClient.getDataMonitorDetails(DEFAULT_TOKEN).getObj();
                if (applyDataMonitor != null) {
                    if (applyDataMonitor.getTableDiskSpace() != null) {
                        allDiskSpace += applyDataMonitor.getTableDiskSpace();
                    }
                    if (applyDataMonitor.getAllCollectFileCount() != null) {
                        allFileCount += applyDataMonitor.getAllCollectFileCount();
                    }
                    if (applyDataMonitor.getTodayCollectFileCount() != null) {
                        todayFileCount += applyDataMonitor.getTodayCollectFileCount();
                    }
                    if (applyDataMonitor.getTodayCollectionCount() != null) {
                        todayCollectionCount += applyDataMonitor.getTodayCollectionCount();
                    }
                    if (applyDataMonitor.getTotalCollectionCount() != null) {
                        totalDataCount += applyDataMonitor.getTotalCollectionCount();
                    }
                }
                LogHelper.info("获取应用平台的数据信息后，数据条数为 ：" + totalDataCount);

            }

        } catch (Exception ex) {
            LogHelper.error("获取应用平台数据监控数据异常", ExceptionUtil.getStackTraceMsg(ex));
        }

        // The final map uses the same seven keys that handDataMonitorDetailsRet reads.
        return getDataMonitorDetailsRet(allDiskSpace, managePlatDataSpace, todayCollectionCount, totalDataCount, totalTableCount,
                allFileCount, todayFileCount);
    }

    /**
     * Single-pass variant for a configured directory. The directory list is scanned once under
     * that directory's platform and category, starting from the zero totals.
     */
    private Map<String, Object> getDataMonitorDetailsForSpecialDir(List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList, String dirPlatCode, Integer dirDataCategory,
                                                                   Long allDiskSpace, Long managePlatDataSpace, Integer todayCollectionCount,
                                                                   Integer totalDataCount, Integer totalTableCount, Long allFileCount, Long todayFileCount) {
        Map<String, Object> resultMap = getAllDataSpaceAndDataCount(resAndDataDirectoryDTOList, dirDataCategory, dirPlatCode, DEFAULT_TOKEN,
                allDiskSpace, managePlatDataSpace, todayCollectionCount, totalDataCount, allFileCount, todayFileCount, totalTableCount);
        // 计算特定目录数据记录表空间和数据条数
        allDiskSpace = (Long) resultMap.get("allDiskSpace");
        managePlatDataSpace = (Long) resultMap.get("managePlatDataSpace");
        todayCollectionCount = (Integer) resultMap.get("todayCollectionCount");
        totalDataCount = (Integer) resultMap.get("totalDataCount");
        todayFileCount = (Long) resultMap.get("todayFileCount");
        allFileCount = (Long) resultMap.get("allFileCount");
        totalTableCount = (Integer) resultMap.get("totalTableCount");

        return getDataMonitorDetailsRet(allDiskSpace, managePlatDataSpace, todayCollectionCount, totalDataCount, totalTableCount,
                allFileCount, todayFileCount);
    }

    /**
     * Packs the seven totals under the fixed key names shared by every producer and consumer of
     * this map, and logs the map as JSON.
     */
    private Map<String, Object> getDataMonitorDetailsRet(Long allDiskSpace, Long managePlatDataSpace, Integer todayCollectionCount,
                                                         Integer totalDataCount, Integer totalTableCount, Long allFileCount, Long todayFileCount) {
        Map<String, Object> result = new HashMap<>();
        result.put("allDiskSpace", allDiskSpace);
        result.put("managePlatDataSpace", managePlatDataSpace);
        result.put("allFileCount", allFileCount);
        result.put("todayFileCount", todayFileCount);
        result.put("totalDataCount", totalDataCount);
        result.put("todayCollectionCount", todayCollectionCount);
        result.put("totalTableCount", totalTableCount);
        LogHelper.info("getDataMonitorDetailsRet结果：" + JSON.toJSONString(result));
        return result;
    }


    private List<ResAndDataDirectoryDTO> getDirAndChildDir(Long dirId, String platCode, Integer dataCategory) {
        List<ResAndDataDirectoryDTO> result = null;
        ResAndDataDirectoryDTO currentDir = MetadataManager.selectDirectoryByDirectoryId(dirId, platCode, dataCategory, DEFAULT_TOKEN);
        if (currentDir != null) {
            result = new ArrayList<>();
            result.add(currentDir);
            List<Long> parentIds = new ArrayList<>();
            parentIds.add(dirId);
            result = getChildDirs(parentIds, platCode, dataCategory, result);
        }
        return result;
    }


    /**
     * 递归获取子目录
     *
     * @param parentIds 上层目录id集合
     */
    private List<ResAndDataDirectoryDTO> getChildDirs(List<Long> parentIds, String platCode, Integer dataCategory, List<ResAndDataDirectoryDTO> result) {
        List<ResAndDataDirectoryDTO> childDirs = MetadataManager.getParentDirectoriesByDirIds(parentIds, platCode, dataCategory);
        if (!CollectionUtils.isEmpty(childDirs)) {
            result.addAll(childDirs);
            parentIds = childDirs.stream().map(ResAndDataDirectoryDTO::getDirectoryId).collect(Collectors.toList());
            getChildDirs(parentIds, platCode, dataCategory, result);
        }
        return result;
    }


    /**
     * Prefix of the per-directory error messages. The directory id and a description of the failed
     * step follow it.
     */
    private static String ERRORINFO = "根据目录id:";
    /**
     * 获取数据大小和采集数量
     *
     * @return Map
     */
    private Map<String, Object> getAllDataSpaceAndDataCount(List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList, Integer dataCategory, String platCode, String tokenId, Long allDiskSpace,
                                                            Long managePlatDataSpace, Integer todayCollectionCount, Integer totalDataCount, Long allFileCount, Long todayFileCount,
                                                            Integer totalTableCount) {
        // Walks the directories and adds each one's file-table disk space, file counts,
        // entity-table disk space and row counts to the totals passed in. The updated totals are
        // returned under the standard seven keys.
        Map<String, Object> result = new HashMap<>();

        // Each directory has its own try, so a failure in one directory is logged and the scan
        // goes on with the next.
        for (ResAndDataDirectoryDTO resAndDataDirectoryDTO : resAndDataDirectoryDTOList) {
            try {
                // 不是信息项目录跳过
                if (!resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.ITEM_INFO)) {
                    continue;
                }
                // 更新文件信息表记录数磁盘空间
                Long fileDiskSpace = getFileTableDiskSpace(resAndDataDirectoryDTO, platCode, dataCategory);
                // File-table space counts toward the overall total for every platform, and toward
                // the Manage total only when the code is exactly "Manage". The later entity-table
                // check ignores case.
                allDiskSpace += fileDiskSpace;
                if (platCode.equals("Manage")) {
                    managePlatDataSpace += fileDiskSpace;
                }

                // 文件个数统计
                try {
                    // The "all" and "today" counts come from two separate calls keyed by the
                    // directory's file table id. A failure in either skips only the file counts
                    // for this directory.
                    Long fileCount = (Long) fileService.getFileCount(resAndDataDirectoryDTO.getFileTableId(), dataCategory, "all").getObj();
                    if (fileCount != null) {
                        allFileCount += fileCount;
                    }
                    Long curFileCount = (Long) fileService.getFileCount(resAndDataDirectoryDTO.getFileTableId(), dataCategory, "today").getObj();
                    if (curFileCount != null) {
                        todayFileCount += curFileCount;
                    }
                } catch (Exception e) {
                    LogHelper.error(ERRORINFO + resAndDataDirectoryDTO.getDirectoryId() + " 更新采集文件数量异常", ExceptionUtil.getStackTraceMsg(e));
                }

                // 实体信息表
                ResAndDataEntityDTO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), dataCategory, platCode, tokenId);
                // A table is counted as soon as the master entity has a data source, even if a
                // later check below skips its disk space and row counts.
                if (entity != null && entity.getDataSourceId() != null) {


                    // 统计表数量
                    totalTableCount++;
                    // Each continue inside this inner try skips the rest of this directory's
                    // data-table work but keeps everything already added for it.
                    try {

                        // 数据库信息表
                        DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(entity.getDataSourceId(), platCode, tokenId).getObj();

                        // No data source record means neither disk space nor row counts can be
                        // read, so this directory's table adds nothing beyond its count.
                        if (dataSourceVO == null) {
                            continue;
                        }

                        // 实体属性信息表
                        List<MetadataEntityInfoItemPO> infoItems = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getEntityInfoItemsByEntityId(entity.getEntityId(), platCode, dataCategory, tokenId);

                        // An entity without info items is skipped before any connection to its
                        // database is opened.
                        if (CollectionUtils.isEmpty(infoItems)) {
                            continue;
                        }
                        DataSourceDTO dataSourceDTO = new DataSourceDTO();
                        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                        // A result code other than 0 means no provider could be built for the data
                        // source.
                        if (!getDataBaseProviderRet.getCode().equals(0)) {
                            continue;
                        }
                        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

                        // Both an empty table name and a table missing in the target database skip
                        // the space and count queries.
                        if (StringUtils.isEmpty(entity.getEntityTableName()) ||
                                !dataStructProvider.isExistsTable(entity.getEntityTableName(), resAndDataDirectoryDTO.getDirectoryType())) {
                            continue;
                        }

                        // 更新数据磁盘空间
                        Long diskSpace = getDataSpaceQuery(entity.getEntityTableName(), entity.getDirectoryId(), dataSourceDTO, dataStructProvider);

                        // This space is the table's disk space scaled by the share of rows that
                        // are not deleted; see getDataSpaceQuery.
                        allDiskSpace += diskSpace;

                        // This check ignores case, unlike the file-table check above.
                        if (platCode.equalsIgnoreCase("Manage")) {
                            managePlatDataSpace += diskSpace;
                        }

                        // 更新采集数据数
                        Map<String, Integer> ret = getDataCountQuery(entity, dataSourceDTO, dataStructProvider, todayCollectionCount, totalDataCount);
                        // A null map or a missing key leaves that total as it was.
                        // getDataCountQuery puts a key only when its count query returned a value.
                        if (ret != null && ret.get("todayCollectionCount") != null) {
                            todayCollectionCount = ret.get("todayCollectionCount");
                        }
                        if (ret != null && ret.get("totalDataCount") != null) {
                            totalDataCount = ret.get("totalDataCount");
                        }
                    } catch (Exception e) {
                        LogHelper.error(ERRORINFO + resAndDataDirectoryDTO.getDirectoryId() + " 更新数据量和采集数量异常", ExceptionUtil.getStackTraceMsg(e));
                    }
                }


            } catch (Exception ex) {
                LogHelper.error(ERRORINFO + resAndDataDirectoryDTO.getDirectoryId() + " 更新数据量、采集数量、文件采集数量异常", ExceptionUtil.getStackTraceMsg(ex));
            }
        }

        // The keys and value types must match getDataMonitorDetailsRet, because callers cast these
        // entries back to Long and Integer.
        result.put("allDiskSpace", allDiskSpace);
        result.put("managePlatDataSpace", managePlatDataSpace);
        result.put("todayCollectionCount", todayCollectionCount);
        result.put("totalDataCount", totalDataCount);
        result.put("todayFileCount", todayFileCount);
        result.put("allFileCount", allFileCount);
        result.put("totalTableCount", totalTableCount);
        return result;
    }

    /**
     * Sums, for the file table of one directory, the scaled table disk space and the file sizes in
     * KB. Any missing piece or any exception gives 0.
     */
    private Long getFileTableDiskSpace(ResAndDataDirectoryDTO resAndDataDirectoryDTO, String platCode, Integer dataCategory) {
        Long ret = 0L;
        try {
            FileInfoTableVO fileInfoTableVO = null;
            // Resource-category directories read their file table through the resource DAO and
            // copy it into a VO. Other categories get the VO from the file-info-table manager.
            if (dataCategory.equals(DCConst.DataResourceCategory.RES)) {
                ResFileInfoTablePO fileInfoTablePO = ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).selectFileInfoTableByDirectotyId(resAndDataDirectoryDTO.getDirectoryId());
                if(fileInfoTablePO != null){
                    fileInfoTableVO = new FileInfoTableVO();
                    BeanUtils.copyProperties(fileInfoTablePO, fileInfoTableVO);
                }
            } else {
                fileInfoTableVO = (FileInfoTableVO) ServiceUtil.getFileInfoTableManager(platCode, FileInfoTableManager.class).getFileTableByDirId(resAndDataDirectoryDTO.getDirectoryId()).getObj();
            }

            // A file table without a data source id has no database to measure.
            if (fileInfoTableVO == null || fileInfoTableVO.getDataSourceId() == null) {
                {
                    return ret;
                }
            }

            // The data source is fetched without decryption, and the copy is used only to build a
            // structure provider.
            DataSourceVO fileTableDataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTableVO.getDataSourceId(), platCode, DEFAULT_TOKEN).getObj();
            if (fileTableDataSourceVO == null) {
                return ret;
            }
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(fileTableDataSourceVO, dataSourceDTO);
            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
            if (!getDataBaseProviderRet.getCode().equals(0)) {
                return ret;
            }
            DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
            // Both parts are measured only when the file table name is set and the table exists.
            // Each part is added only if it is non-null.
            if (!StringUtils.isEmpty(fileInfoTableVO.getFileTableName()) &&
                    dataStructProvider.isExistsTable(fileInfoTableVO.getFileTableName(), resAndDataDirectoryDTO.getDirectoryType())) {
                // 数据磁盘空间=数据占用磁盘空间+文件占用磁盘空间
                Long dataDiskSpace = getDataSpaceQuery(fileInfoTableVO.getFileTableName(), fileInfoTableVO.getDirectoryId(), dataSourceDTO, dataStructProvider);
                if (dataDiskSpace != null) {
                    ret += dataDiskSpace;
                }
                Long fileDiskSpace = getFileDiskSpace(fileInfoTableVO.getFileTableName(), fileInfoTableVO.getDirectoryId(), dataSourceDTO, dataStructProvider);
                if (fileDiskSpace != null) {
                    ret += fileDiskSpace;
                }
                return ret;
            } else {
                return ret;
            }

        } catch (Exception e) {
            LogHelper.error(ERRORINFO + resAndDataDirectoryDTO.getDirectoryId() + " 更新文件信息表记录数磁盘空间异常", ExceptionUtil.getStackTraceMsg(e));
        }
        return ret;
    }

    /**
     * Sums the file-size column of the rows that are not deleted and converts the total to KB. It
     * returns 0 when the check fails, the sum is empty, or the query throws.
     */
    private Long getFileDiskSpace(String entityTableName, Long dirId, DataSourceDTO dataSourceDTO, DataStructProvider dataStructProvider) {
        Long diskSpace = 0L;
        try {

            // The table name is passed as the argument of isExistColumns, and a false result skips
            // the query.
            if (!dataStructProvider.isExistColumns(entityTableName)) {
                return diskSpace;
            }
            // Column and table names are quoted with TypeConverter for the data source's database
            // type before being spliced into the SQL text.
            String fieldName = TypeConverter.getColumnSqlStr(SYS_FILE_SIZE, dataSourceDTO.getType());

            String allDataCountSql = "select sum(" + fieldName + ") size from " +
                    TypeConverter.getColumnSqlStr(entityTableName, dataSourceDTO.getType());

            // Only rows whose lzdc_sys_is_delete is 0 are summed. The alias "size" is the key read
            // back from the result map below.
            String selectFileSizeSql = allDataCountSql + " where " +
                    TypeConverter.getColumnSqlStr("lzdc_sys_is_delete", dataSourceDTO.getType()) + " = 0";

            Map<String, Object> fileDiskSpaceMap = dataStructProvider.selectOneQuery(selectFileSizeSql);
            //文件大小字段单位为字节，除于1024后单位为KB
            if (fileDiskSpaceMap != null && fileDiskSpaceMap.containsKey("size") &&
                    !StringUtils.isEmpty(fileDiskSpaceMap.get("size"))) {
                // The sum is parsed from its string form. A null or empty sum leaves 0, and a
                // value that fails to parse is caught and logged, also leaving 0.
                diskSpace = Long.valueOf(fileDiskSpaceMap.get("size").toString());
                diskSpace = diskSpace / DATA_UNIT;
            }
        } catch (Exception ex) {
            LogHelper.error(ERRORINFO + dirId + " 更新文件表中文件大小数据异常", ExceptionUtil.getStackTraceMsg(ex));
        }
        return diskSpace;
    }

    /**
     * Counts the entity table's live rows and the live rows started today, adds them to the totals
     * passed in, and returns the new totals under their keys. It returns null when the column
     * check fails.
     */
    private Map<String, Integer> getDataCountQuery(ResAndDataEntityDTO entity, DataSourceDTO dataSourceDTO,
                                                   DataStructProvider dataStructProvider, Integer todayCollectionCount, Integer totalDataCount) {
        Map<String, Integer> ret = new HashMap<>();
        try {

            // Returning null here tells the caller to keep both totals unchanged.
            if (!dataStructProvider.isExistColumns(entity.getEntityTableName())) {
                return null;
            }
            // The live and today queries both start from the same count(*) over the quoted table
            // name and share the lzdc_sys_is_delete = 0 condition.
            String allDataCountSql = "select count(*) from " +
                    TypeConverter.getColumnSqlStr(entity.getEntityTableName(), dataSourceDTO.getType());
            String validDataCountSql = allDataCountSql + " where " +
                    TypeConverter.getColumnSqlStr("lzdc_sys_is_delete", dataSourceDTO.getType()) + " = 0 ";
            String todayDataCountSql = allDataCountSql + " where " +
                    TypeConverter.getColumnSqlStr("lzdc_sys_is_delete", dataSourceDTO.getType()) + " = 0";

            // The start-time system column is quoted for the provider's database type and compared
            // with the current date in that dialect's syntax below.
            String startTimeCol = TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME), dataStructProvider.getDbType());

            // Each branch restricts the count to rows whose start time falls on the database
            // server's current date.
            if (dataStructProvider.getDbType().equalsIgnoreCase("mysql")) {
                todayDataCountSql += " and DATE(" + startTimeCol + ") = CURDATE()";
            } else if (dataStructProvider.getDbType().equalsIgnoreCase("sqlserver")) {
                todayDataCountSql += " and CONVERT(DATE, " + startTimeCol + ") = CAST(GETDATE() as date)";
            } else if (dataStructProvider.getDbType().equalsIgnoreCase("oracle")) {
                todayDataCountSql += " and " + startTimeCol + ">= TRUNC(SYSDATE) AND " + startTimeCol + " < TRUNC(SYSDATE) + 1";
            } else if (dataStructProvider.getDbType().equalsIgnoreCase("postgresql") ||
                    dataStructProvider.getDbType().equalsIgnoreCase("kingbase")) {
                todayDataCountSql += " and " + startTimeCol + "::date = CURRENT_DATE";
            } else if (dataStructProvider.getDbType().equalsIgnoreCase("dm")) {
                todayDataCountSql += " and to_char(" + startTimeCol + ",'YYYY-MM-DD')= CURDATE()";
            }

            Map<String, Object> param = new HashMap<>();
            // A null count leaves that total and its key out of the returned map, so the caller
            // keeps its previous value.
            Integer validDataCount = dataStructProvider.execCountSql(validDataCountSql, param);
            if (validDataCount != null) {
                totalDataCount += validDataCount;
                ret.put("totalDataCount", totalDataCount);
            }
            Integer todayDataCount = dataStructProvider.execCountSql(todayDataCountSql, param);
            if (todayDataCount != null) {
                todayCollectionCount += todayDataCount;
                ret.put("todayCollectionCount", todayCollectionCount);
            }
        } catch (Exception ex) {
            LogHelper.error(ERRORINFO + entity.getDirectoryId() + " 更新采集数量异常", ExceptionUtil.getStackTraceMsg(ex));
        }
        return ret;
    }


    /**
     * Estimates the space of a table's rows that are not deleted. It scales the table's disk space
     * by live rows over all rows. For example, 800 live of 1000 rows on a table of 5000 gives
     * round(5000 * 0.8) = 4000.
     */
    private Long getDataSpaceQuery(String entityTableName, Long dirId, DataSourceDTO dataSourceDTO, DataStructProvider dataStructProvider) {
        Long diskSpace = 0L;
        try {
            if (!dataStructProvider.isExistColumns(entityTableName)) {
                return diskSpace;
            }
            String allDataCountSql = "select count(*) from " +
                    TypeConverter.getColumnSqlStr(entityTableName, dataSourceDTO.getType());
            String validDataCountSql = allDataCountSql + " where " +
                    TypeConverter.getColumnSqlStr("lzdc_sys_is_delete", dataSourceDTO.getType()) + " = 0";
            Map<String, Object> param = new HashMap<>();

            // With an empty table the proportion stays 1.0, so the whole reported disk space is
            // kept.
            double validDataProportion = 1.0;
            Integer validDataCount = dataStructProvider.execCountSql(validDataCountSql, param);
            if (validDataCount == null) {
                return diskSpace;
            }
            Integer allDataCount = dataStructProvider.execCountSql(allDataCountSql, param);
            if (allDataCount == null) {
                allDataCount = 0;
            }
            if (allDataCount != 0) {
                validDataProportion = (double) validDataCount / allDataCount;
            }

            // The schema is preferred over the database name when looking up table disk space, and
            // a blank schema falls back to the database name.
            Long curDiskSpace = dataStructProvider.getTableDiskSpace(StringUtils.isEmpty(dataSourceDTO.getDbSchema()) ? dataSourceDTO.getDbName() : dataSourceDTO.getDbSchema(), entityTableName);

            // A table with no measurable space contributes 0 whatever its rows are.
            if(curDiskSpace == null || curDiskSpace == 0){
                return diskSpace;
            }
            // Rounds to the nearest whole unit, so for example 333 * 0.5 = 166.5 becomes 167.
            return Math.round(curDiskSpace* validDataProportion);

        } catch (Exception ex) {
            LogHelper.error(ERRORINFO + dirId + " 更新数据量异常", ExceptionUtil.getStackTraceMsg(ex));
        }
        return diskSpace;
    }

    /**
     * Null-tolerant sum of data-table and file-table field counts. A null side is treated as
     * absent, and both null gives null, which the caller skips.
     */
    private Integer calculateFieldCount(CommonDataCountVO commonDataCount) {
        if (commonDataCount.getTotalDataTableFieldCount() == null) {
            return commonDataCount.getTotalFileTableFieldCount();
        } else if (commonDataCount.getTotalFileTableFieldCount() == null) {
            return commonDataCount.getTotalDataTableFieldCount();
        } else {
            return commonDataCount.getTotalDataTableFieldCount() + commonDataCount.getTotalFileTableFieldCount();
        }
    }

    /**
     * Same rule for table counts. For example, data 3 and file null gives 3, and data 3 and file 2
     * gives 5.
     */
    private Integer calculateTableCount(CommonDataCountVO commonDataCount) {
        if (commonDataCount.getTotalDataTableCount() == null) {
            return commonDataCount.getTotalFileTableCount();
        } else if (commonDataCount.getTotalFileTableCount() == null) {
            return commonDataCount.getTotalDataTableCount();
        } else {
            return commonDataCount.getTotalDataTableCount() + commonDataCount.getTotalFileTableCount();
        }
    }

    /**
     * 更新接口服务监控数据
     */
    @Override
    public ResultEntity<Boolean> updateInterfaceServiceMonitor() {
        // Every monitored interface is probed on each run with a GET to the gateway plus its
        // stored path.
        List<InterfaceServiceMonitorPO> interfaceServiceMonitorList = monitoringPlatformDao.getInterfaceServiceMonitorList();
        for (InterfaceServiceMonitorPO interfaceServiceMonitorPO : interfaceServiceMonitorList) {
            String url = GATEWAY_URL + interfaceServiceMonitorPO.getUrl();
            Integer responseCode = HttpClientUtil.getGetUrlResponseCode(url);
            // A null response code would fail on this call, because the comparison is done on the
            // returned object.
            if (!responseCode.equals(SUCCESS_CODE)) {
                interfaceServiceMonitorPO.setStatus(DCConst.MonitorCode.ABNORMAL_STATUS);
                interfaceServiceMonitorPO.setUpdateTime(new Date());
                monitoringPlatformDao.updateInterfaceServiceById(interfaceServiceMonitorPO);

                // The throttle key is per interface id, so an alarm for one interface does not
                // silence another.
                String interfaceKey = interfaceServiceMonitorPO.getId() + ":" + SEND_SMS_INTERVAL;

                //推送消息-->服务异常
                iCommonFun.pushFrontEnd(interfaceServiceMonitorPO, "DataCenterMonitor", "defaultInterfaceMonitorUser", "100000000000000000");
                // The front-end push happens on every failing run, but an SMS is sent only when no
                // throttle key exists. The key is stored with an expiry first, so at most one SMS
                // goes out per interface per expiry window. This method does not remove the key
                // when the interface recovers.
                if (ObjectUtils.isEmpty(jedisUtil.getObject(interfaceKey, String.class))) {
                    jedisUtil.addObject(interfaceKey, interfaceServiceMonitorPO.getName(), DCConst.MonitorCode.EXPIRATION);
                    Map<String, String> parmMap = new HashMap<>();
                    parmMap.put("content", "[" + interfaceServiceMonitorPO.getName() + "]");
                    parmMap.put("time", SmsLogUtil.dateFormat(new Date()));
                    iCommonFun.sendShort("INTERFACE_SERVICE_ALARM", parmMap, interfaceServiceMonitorPO.getName(), "0");
                }
            } else {
                // On success, a stored status of 0 is switched to 1, saved and pushed to the front
                // end. Other statuses are left untouched and cause no push.
                if (interfaceServiceMonitorPO.getStatus().intValue() == 0) {
                    interfaceServiceMonitorPO.setStatus(1);
                    interfaceServiceMonitorPO.setUpdateTime(new Date());
                    monitoringPlatformDao.updateInterfaceServiceById(interfaceServiceMonitorPO);
                    iCommonFun.pushFrontEnd(interfaceServiceMonitorPO, "DataCenterMonitor", "defaultInterfaceMonitorUser", "100000000000000000");
                }
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Refreshes the stored row count of every table listed in the statistics database through the
     * matching platform service. A failure on one table is logged and the loop goes on.
     */
    @Override
    public ResultEntity<Boolean> updateTableStatistics(Integer res, String tokenId) {
        IMonitoringPlatformDao monitoringStatisticsDao = ServiceUtil.getMonitoringStatisticsDao("Statistics", IMonitoringPlatformDao.class);
        List<TableStatisticsPO> tableStatisticsList = monitoringStatisticsDao.getAllTableStatisticsList();

        for (TableStatisticsPO tableStatistics : tableStatisticsList) {
            // Tables whose platform code has no registered service are skipped.
            IPlatCommonDataQueryService platService = platServiceMap.get(tableStatistics.getTablePlatCode());
            if (platService == null) {
                continue;
            }
            try {
                Integer dataCount = null;
                // For the apply platform only the second half of the stored table id is used as
                // the numeric id.
                if (Integer.parseInt(DCConst.PlatInt.APPLY) == tableStatistics.getTablePlatCode()) {
                    String applyTableId = getApplyTableId(tableStatistics.getTableId());
                    dataCount = platService.getDataTableDataCountById(Long.valueOf(applyTableId), res, tokenId);
                } else {
                    dataCount = platService.getDataTableDataCountById(Long.valueOf(tableStatistics.getTableId()), res, tokenId);
                }

                if (dataCount == null) {
                    continue;
                }
                // A fresh PO carrying only the key, the count and the time keeps updateSelective
                // from touching other columns.
                TableStatisticsPO update = new TableStatisticsPO();
                update.setTableId(tableStatistics.getTableId());
                update.setDataCount(dataCount);
                update.setUpdateTime(new Date());

                baseDao.updateSelective(update);
                LogHelper.info("tableId: " + tableStatistics.getTableId() + " 表内数据条数为：" + dataCount);
            } catch (Exception e) {
                LogHelper.error("tableId: " + tableStatistics.getTableId() + " 更新数据量异常", ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns the second half of the id, starting at length / 2. For example, "123456" gives
     * "456", and for an odd length such as "12345" the middle index is 2 and the result is "345".
     */
    private String getApplyTableId(String tableId) {
        int middle = tableId.length() / 2;
        tableId = tableId.substring(middle, tableId.length());
        return tableId;
    }
    /**
     * Pulls the data-push monitor list from the apply platform, raises alarms for abnormal
     * entries, and stores the list. Everything is inserted when nothing is stored yet; otherwise
     * saving is handed to iCudDataService together with the stored rows.
     */
    @Override
    public ResultEntity<Boolean> updateDataPushMonitor() {
        List<DataPushMonitorPO> beforeSave=null;
        List<DataPushMonitorPO> saveMonitorList=null;
        try {
            // The list comes from the remote apply service, while the stored rows are read from
            // the statistics database.
            ResultEntity<List<DataPushMonitorVo>> dataPushList = dataApplyClient.getDataPushMonitorVo(DEFAULT_TOKEN);
            List<DataPushMonitorVo> applyPushMonitorList = dataPushList.getObj();
            IMonitoringPlatformDao statisticsDao = ServiceUtil.getMonitoringStatisticsDao("Statistics", IMonitoringPlatformDao.class);
            //获取至当前为止的数据拉取监控数据
            beforeSave = statisticsDao.getDataPushMonitorList();

            //拉取监控数据，判断状态发送相应的消息
            if (!applyPushMonitorList.isEmpty()) {
                // Alarms are raised before anything is saved, so they fire even if the save below
                // fails.
                judgeDataPushStatus(applyPushMonitorList);
            }

            //判断至当前为止的监控数据是否为空
            if(CollectionUtils.isEmpty(beforeSave)){
                //为空，直接批量插入
                List<DataPushMonitorPO> insertList = applyPushMonitorList.stream().map(item -> {
                    // Each remote entry is copied into a new PO with creation defaults.
                    DataPushMonitorPO insert = new DataPushMonitorPO();
                    BeanUtils.copyProperties(item, insert);
                    insert.setIsDelete(DCConst.FALSE);
                    insert.setCreateTime(new Date());
                    insert.setUpdateTime(new Date());
                    return insert;
                }).collect(Collectors.toList());

                // The first load is a plain batch insert through the default monitoring DAO, and
                // the method returns true straight after.
                monitoringPlatformDao.batchInsertDataPush(insertList);
                return ResultEntity.successMessage(true);
            }

            //将拉取的监控数据转换为待保存的数据
            saveMonitorList = applyPushMonitorList.stream().map(item -> {
                // The same conversion as the first-load path. iCudDataService.saveData receives
                // both the new list and the stored rows.
                DataPushMonitorPO save = new DataPushMonitorPO();
                BeanUtils.copyProperties(item, save);
                save.setCreateTime(new Date());
                save.setUpdateTime(new Date());
                save.setIsDelete(DCConst.FALSE);
                return save;
            }).collect(Collectors.toList());

            return ResultEntity.successMessage(iCudDataService.saveData(saveMonitorList, beforeSave));
        }catch (Exception e){
           // Any failure, including a null list from the remote call, is logged by message only,
           // and the method still reports success.
           LogHelper.error("执行更新失败，具体信息为：" + e.getMessage());
           return ResultEntity.successMessage(true);
        }
    }

    /**
     * Same per-table refresh as updateTableStatistics, but for a list supplied by the caller
     * instead of every table stored in the statistics database.
     */
    @Override
    public ResultEntity<Boolean> updateInsertDataTable(List<TableStatisticsPO> dataTableList, Integer res, String tokenId) {
        for (TableStatisticsPO tableStatistics : dataTableList) {
            IPlatCommonDataQueryService platService = platServiceMap.get(tableStatistics.getTablePlatCode());
            if (platService == null) {
                continue;
            }
            try {
                Integer dataCount = null;
                // Apply-platform ids are halved the same way through getApplyTableId.
                if (Integer.parseInt(DCConst.PlatInt.APPLY) == tableStatistics.getTablePlatCode()) {
                    String applyTableId = getApplyTableId(tableStatistics.getTableId());
                    dataCount = platService.getDataTableDataCountById(Long.valueOf(applyTableId), res, tokenId);
                } else {
                    dataCount = platService.getDataTableDataCountById(Long.valueOf(tableStatistics.getTableId()), res, tokenId);
                }

                if (dataCount == null) {
                    continue;
                }
                TableStatisticsPO update = new TableStatisticsPO();
                update.setTableId(tableStatistics.getTableId());
                update.setDataCount(dataCount);
                update.setUpdateTime(new Date());

                baseDao.updateSelective(update);
                LogHelper.info("tableId: " + tableStatistics.getTableId() + " 表内数据条数为：" + dataCount);
            } catch (Exception e) {
                LogHelper.error("tableId: " + tableStatistics.getTableId() + " 更新数据量异常", ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Raises alarms for abnormal push entries and clears the throttle once an entry reports
     * success. A key that is cleared lets the next failure send an SMS straight away.
     */
    private void judgeDataPushStatus(List<DataPushMonitorVo> insertList) {
        if (!CollectionUtils.isEmpty(insertList)) {
            for (DataPushMonitorVo dataPushMonitorVo : insertList) {
                // The throttle key is per interface user id, so alarms for different users are
                // throttled separately.
                String dataPushKsy = dataPushMonitorVo.getInterfaceUserId() + ":" + SEND_SMS_INTERVAL;
                if (dataPushMonitorVo.getPushStatus().equals(DCConst.MonitorCode.ABNORMAL_STATUS)) {
                    //推送消息--->拉取异常
                    iCommonFun.pushFrontEnd(dataPushMonitorVo, "DataCenterMonitor", "defaultDataPushMonitorUser", "100000000000000000");
                    Map<String, String> pramMap = new HashMap<>();
                    pramMap.put("content", "[" + dataPushMonitorVo.getInterfaceUserCnName() + "]");
                    pramMap.put("time", SmsLogUtil.dateFormat(new Date()));
                    // The front-end push above happens on every abnormal run. The SMS goes out
                    // only when no key exists, and the key is set with an expiry before sending.
                    if (ObjectUtils.isEmpty(jedisUtil.getObject(dataPushKsy, String.class))) {
                        jedisUtil.addObject(dataPushKsy, dataPushMonitorVo.getInterfaceUserCnName(), DCConst.MonitorCode.EXPIRATION);
                        iCommonFun.sendShort("PUSH_MONITOR_ALARM", pramMap, dataPushMonitorVo.getInterfaceUserCnName(), "0");
                    }
                } else if (!ObjectUtils.isEmpty(jedisUtil.getObject(dataPushKsy, String.class)) && dataPushMonitorVo.getPushStatus().equals(DCConst.MonitorCode.SUCCESS_STATUS)) {
                    // Removed only when a key exists and the status is the success code. Other
                    // statuses leave any key in place.
                    jedisUtil.removeObject(dataPushKsy, String.class);
                }
            }
        }
    }

    /**
     * 获取更新资源目录监控表po对象
     */
    private ResourceMonitorPO getInitResourceMonitorUpdatePO(Long dirId, String platCode, Integer dataCategory) {
        // Looks up the stored row for these keys. A found row contributes only its id, so the new
        // computation replaces its counters.
        ResourceMonitorPO resourceMonitor = ServiceUtil.getMonitoringStatisticsDao("Statistics", IMonitoringPlatformDao.class)
                .getResourceMonitor(dirId, platCode, dataCategory);

        ResourceMonitorPO update = new ResourceMonitorPO();
        if (resourceMonitor != null) {
            update.setId(resourceMonitor.getId());
        } else {
            // A new directory row takes the business-system and data-share counts from the
            // whole-platform row, because this job does not compute those counts.
            if (dirId != null) {
                ResourceMonitorPO allResourceMonitor = ServiceUtil.getMonitoringStatisticsDao("Statistics", IMonitoringPlatformDao.class)
                        .getResourceMonitor(null, null, null);
                update.setBusinessSystemCount(allResourceMonitor.getBusinessSystemCount());
                update.setDataShareCount(allResourceMonitor.getDataShareCount());
            }
            update.setCreateTime(new Date());
            update.setIsDelete(0);
            // A new row never starts with a null business-system count.
            if (update.getBusinessSystemCount() == null) {
                update.setBusinessSystemCount(0);
            }
        }
        // These three keys are null for the whole-platform row and identify the directory for a
        // specific row.
        update.setSpecificDirId(dirId);
        update.setSpecificDirClassify(dataCategory);
        update.setSpecificDirPlatCode(platCode);

        // The counters start at zero because the caller adds platform contributions to them with
        // getter-plus-value arithmetic, which needs non-null starting values.
        update.setTodayCollectionCount(0);
        update.setTotalDataCount(0);
        update.setClassifyCount(0);
        update.setTotalTableCount(0);
        update.setTotalFieldCount(0);
        update.setTodayCollectionFileCount(0L);
        return update;
    }


    /**
     * Builds an error-level log record with the stack trace and message and publishes it to the
     * "DC.Standard.log" queue through RabbitMQ, instead of writing it locally.
     */
    public void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        //RabbitMQ 写日志
        RabbitMQUtil.publish("DC.Standard.log", logDTO);

    }

    private void logSystemInfo(String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        //RabbitMQ 写日志
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }
}
