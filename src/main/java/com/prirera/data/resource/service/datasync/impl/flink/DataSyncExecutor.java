/*
 * Drives table-level data sync tasks. It turns a stored task and its table mappings into one
 * SyncConfig per mapping, checks that the source and target tables exist, starts one Flink job per
 * mapping and writes the new job id back onto the mapping row. Start, resume and dirty-data rerun
 * share one path: load the task, run buildTaskConfig and replenishConfigAndCheckTable, clear
 * target data where needed, then call startFlinkJob. Run status, statistics and job info live in
 * the relational task and mapping rows, while logs and dirty-data records are MongoDB documents.
 * Stage callbacks enter through recordSyncLog and recordStageChange, which move each mapping's
 * stored stage forward.
 */
package com.prirera.data.resource.service.datasync.impl.flink;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.fastjson.JSON;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.coreconst.CoreConst;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.encrypt.EncryptManagerFactory;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.datasync.DataSyncDataLogQueryDTO;
import com.prirera.data.resource.entity.dto.datasync.FlinkTaskInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncLogPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskLogVO;
import com.prirera.data.resource.entity.vo.datasync.ReadWriteStatistics;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.entity.vo.datasync.TaskReadWriteStatistics;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.impl.DataSyncThreadPool;
import com.prirera.data.resource.service.datasync.impl.handle.FieldTypeValidatorHandler;
import com.prirera.data.resource.service.datasync.impl.statistics.DataSyncStatisticsHandler;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.flink.entity.cdc.ColumnStruct;
import com.prirera.flink.entity.config.ConnectInfo;
import com.prirera.flink.entity.config.FieldMapping;
import com.prirera.flink.entity.config.SyncConfig;
import com.prirera.flink.entity.config.SyncSetting;
import com.prirera.flink.entity.config.TableInfo;
import com.prirera.flink.entity.config.TableMapping;
import com.prirera.flink.statistics.StatisticsRecorder;
import com.prirera.flink.util.DataSourceHolder;
import com.prirera.flink.util.DatabaseHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.BusinessException;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;
import com.ververica.cdc.debezium.utils.datacenter.DataSyncLogMsg;

import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.flink.runtime.jobgraph.SavepointRestoreSettings;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 数据同步任务执行器
 */
@Service
public class DataSyncExecutor {

    /**
     * Backs the two MongoDB collections used here: dc_data_sync_log for task log entries and
     * dc_data_sync_dirty_data for dirty-data records.
     */
    @Autowired
    @Qualifier("leadingDataLogMongo")
    MongoTemplate mongoTemplate;

    /**
     * Keeps the task-level read/write totals. Here it subtracts a table's counts when that table
     * is reset, and it terminates a task when a FATAL log message arrives.
     */
    @Autowired
    DataSyncStatisticsHandler statisticsHandler;

    /**
     * Second-precision local time, used as the time field of every DataSyncLogMsg created in this
     * class.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private BaseDaoImpl baseDao;

    @Autowired
    private IDataSyncDao dataSyncDao;

    @Autowired
    private DataStandardClient standardClient;

    @Autowired
    private IMetadataField metadataField;

    /**
     * Level given to informational entries; recordSyncLog writes it into both the level field and
     * the message prefix.
     */
    private static final String LEVEL_INFO = "INFO";

    /**
     * Token passed to remote and metadata calls that run without a caller's token, such as stage
     * callbacks and field and metadata lookups while configs are built.
     */
    private static final String DEFAULT_TOKEN = "0";

    /**
     * 启动同步任务
     *
     * @param taskId  任务id
     * @param tokenId 当前用户tokenId
     * @param async   是否异步客户端调用，true：由客户端自行负责异步调用；false：由服务端自行开启子线程异步调用
     * @throws BusinessException 业务异常
     */
    public void startDataSync(Long taskId, String tokenId, boolean async) throws BusinessException {
        // An unknown task id is ignored without an error.
        DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);
        if (task == null) {
            // 任务不存在
            return;
        }
        startDataSync(task, tokenId, async);
    }

    /**
     * 启动同步任务
     *
     * @param task    任务
     * @param tokenId 当前用户tokenId
     * @param async   是否异步客户端调用，true：由客户端自行负责异步调用；false：由服务端自行开启子线程异步调用
     * @throws BusinessException 业务异常
     */
    public void startDataSync(DataSyncTaskPO task, String tokenId, boolean async) throws BusinessException {
        // The status is read before it is overwritten with IN_PROGRESS, because it later decides
        // whether a "task resumed" entry is logged.
        Integer orignalStatus = task.getRunStatus();
        // Starting a task that is already running is a no-op, so a repeated start or resume
        // request launches no second set of jobs.
        if (DCConst.DataSyncTaskRunStatus.IN_PROGRESS.equals(orignalStatus)) {
            // 任务运行中
            return;
        }
        // Task-level totals are stored as JSON on the task row and parsed again on each start.
        TaskReadWriteStatistics statistics = JSON.parseObject(task.getReadWriteStatistics(), TaskReadWriteStatistics.class);

        // The comparison is inclusive: with a threshold of 10, an error count of exactly 10
        // already blocks the start.
        if (statistics.getErrorRecordCount() >= task.getDirtyDataThresholdValue()) {
            // 脏数据超过阈值无法启动任务
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_DIRTY_DATA_EXCEED_THRESHOLD.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_DIRTY_DATA_EXCEED_THRESHOLD.getMessage(), task.getDirtyDataThresholdValue()));
        }
        // 获取任务表映射
        List<DataSyncTaskTablesPO> mappings = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(task.getId());

        // 构建任务配置
        SyncConfig taskConfig = buildTaskConfig(task, tokenId);

        // 补充配置并检查表连通性
        Map<Long, SyncConfig> syncConfigMap = replenishConfigAndCheckTable(mappings, taskConfig);

        // 更新任务状态
        DataSyncTaskPO update = new DataSyncTaskPO();
        // Run status is written only after config building and the table checks have passed, so an
        // unsupported database type or a missing table throws and leaves the stored status
        // unchanged.
        update.setId(task.getId());
        update.setUpdateTime(new Date());
        update.setRunStatus(DCConst.DataSyncTaskRunStatus.IN_PROGRESS);
        // First run time is filled in only when the task has none yet.
        if (task.getFirstRunTime() == null) {
            update.setFirstRunTime(new Date());
        }
        baseDao.updateSelective(update);

        // The resume entry is logged only when the previous status was pause or termination.
        if (DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION.equals(orignalStatus) || DCConst.DataSyncTaskRunStatus.TERMINATION.equals(orignalStatus)) {
            // If the token resolves to no user, an empty UserInfoDTO is used, so the entry is
            // still written with null user and organization ids.
            UserInfoDTO userInfo = Optional.ofNullable(TokenUtil.getUserInfoByTokenId(tokenId)).orElse(new UserInfoDTO());
            recordSyncLog(task.getId(), new DataSyncLogMsg(null, "任务已恢复", LEVEL_INFO, TIME_FORMAT.format(LocalDateTime.now())), userInfo.getUserId(), userInfo.getOrganizationId());
        }

        // With async true, the calling thread launches every job itself. With false, the launch
        // goes to the shared DataSyncThreadPool and this method returns as soon as the status has
        // been updated.
        if (async) {
            batchStartFlinkJob(mappings, syncConfigMap);
        } else {
            DataSyncThreadPool.concurrent().submit(() -> {
                batchStartFlinkJob(mappings, syncConfigMap);
            });
        }
    }

    /**
     * 批量启动Flink任务
     *
     * @param mappings      任务表映射集合
     * @param syncConfigMap 任务配置map
     */
    private void batchStartFlinkJob(List<DataSyncTaskTablesPO> mappings, Map<Long, SyncConfig> syncConfigMap) {
        // An empty list is only logged; the loop below then has nothing to do.
        if (mappings.isEmpty()) {
            LogHelper.info("没有要执行的表映射任务，跳过处理");
        }

        // 启动flink作业
        for (DataSyncTaskTablesPO mapping : mappings) {
            // syncConfigMap was built from this same mapping list, so each mapping id has an
            // entry.
            SyncConfig syncConfig = syncConfigMap.get(mapping.getId());
            // A mapping that has never been started has no stored job info and parses to null.
            // Null is handled as a fresh start that clears the target table.
            FlinkTaskInfoDTO taskInfo = JSON.parseObject(mapping.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
            // A mapping whose current job is still running is left alone, so no second job writes
            // to the same target.
            if (taskInfo != null && FlinkApi.isJobRunning(taskInfo.getCurrent_job_id())) {
                LogHelper.info("jobId：" + taskInfo.getCurrent_job_id() + "，作业正在执行中，不再重复执行");
                continue;
            }

            // 开始清空目标表并启动flink作业
            SavepointRestoreSettings savepoint = null;
            // Increment stage with a savepoint for the last job: the job resumes from that
            // savepoint and the target table is kept. Increment stage with no savepoint, or any
            // other stage: the table is cleared and the job starts again from scratch.
            if (taskInfo != null && DCConst.DataSyncTaskStage.INCREMENT.equals(taskInfo.getCurrent_sync_stage())) {
                savepoint = FlinkApi.getSavepoint(taskInfo.getCurrent_job_id());
                if (savepoint == null) {
                    try {
                        // The returned info carries only the sync stage. The old job id is
                        // dropped, so startFlinkJob records a null stopped job id for this
                        // restart.
                        taskInfo = clearTableBeforeSync(mapping, taskInfo, syncConfig);
                    } catch (IllegalStateException e) {
                        // clearTableData has already logged the failed DELETE. This mapping is
                        // skipped and the remaining mappings still start.
                        continue;
                    }
                }
            } else {
                try {
                    taskInfo = clearTableBeforeSync(mapping, taskInfo, syncConfig);
                } catch (IllegalStateException e) {
                    continue;
                }
            }
            // savepoint is still null on every path that cleared the table, so those jobs start
            // without restored state.
            startFlinkJob(syncConfig, taskInfo, savepoint);
        }
    }

    /**
     * 停止同步任务
     *
     * @param taskId  任务id
     * @param tokenId 当前用户tokenId
     */
    public void stopDataSync(Long taskId, String tokenId) {
        // An unknown task id is ignored.
        DataSyncTaskPO load = dataSyncDao.selectDataSyncTaskById(taskId);
        if (load == null) {
            return;
        }

        // 数据源
        DataSourceVO dataSource = (DataSourceVO) standardClient.getPlaintextDataSourceById(load.getSourceDataSourceId(), "Collection", tokenId).getObj();
        // The source database type is needed because jobs are stopped through
        // FlinkApi.stopByDbType, which takes that type.
        String dbType = dataSource.getType();

        // 更新任务执行状态
        DataSyncTaskPO taskUpdate = new DataSyncTaskPO();
        taskUpdate.setId(taskId);
        taskUpdate.setRunStatus(DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION);
        taskUpdate.setUpdateTime(new Date());
        // PAUSE_OPERATION is stored before any job is stopped. startFlinkJob reads this status
        // again after each launch, so a job whose launch finishes during the stop is stopped there
        // as well.
        baseDao.updateSelective(taskUpdate);

        // 停止Flink作业
        List<DataSyncTaskTablesPO> mappings = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(taskId);
        // Mappings with no stored job info parse to null and are skipped inside stopFlinkJob.
        mappings.forEach(item -> {
            FlinkTaskInfoDTO flinkTaskInfo = JSON.parseObject(item.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
            stopFlinkJob(flinkTaskInfo, dbType);
        });
        // 记录任务暂停日志
        UserInfoDTO userInfo = Optional.ofNullable(TokenUtil.getUserInfoByTokenId(tokenId)).orElse(new UserInfoDTO());
        this.recordSyncLog(taskId, new DataSyncLogMsg(null, "任务已暂停", LEVEL_INFO, TIME_FORMAT.format(LocalDateTime.now())), userInfo.getUserId(), userInfo.getOrganizationId());
    }

    /**
     * 任务恢复运行
     * @param taskId  任务id
     * @param tokenId 当前用户tokenId
     */
    public void recoverDataSync(Long taskId, String tokenId) throws BusinessException {
        // Resume reuses the full start path with async false. Jobs therefore launch on the thread
        // pool, and moving from pause back to running writes the "task resumed" entry.
        this.startDataSync(taskId, tokenId, false);
    }

    /**
     * 重跑脏数据
     *
     * @param tokenId 当前用户tokenId
     */
    public void rerunDirtyData(Long taskId, List<Long> tableIds, String tokenId) throws BusinessException {
        // Null or empty table ids make this method a no-op.
        if (CollectionUtils.isEmpty(tableIds)) {
            return;
        }

        UserInfoDTO userInfo = Optional.ofNullable(TokenUtil.getUserInfoByTokenId(tokenId)).orElse(new UserInfoDTO());
        // 任务暂停则无法重跑脏数据
        DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);
        // Only PAUSE_OPERATION is refused here. A log entry is written before the exception so the
        // reason also shows up in the task log.
        if (DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION.equals(task.getRunStatus())) {
            recordSyncLog(task.getId(), new DataSyncLogMsg(null, "任务暂未运行，请启动任务后重新执行脏数据重跑", LEVEL_INFO, TIME_FORMAT.format(LocalDateTime.now())), userInfo.getUserId(), userInfo.getOrganizationId());
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TASK_IN_PAUSE_CAN_NOT_RERUN_DIRTY_DATA.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TASK_IN_PAUSE_CAN_NOT_RERUN_DIRTY_DATA.getMessage());
        }

        // 获取要处理的表映射
        List<DataSyncTaskTablesPO> mappings = dataSyncDao.selectDataSyncTableByTableIds(tableIds);
        // 构建任务配置
        SyncConfig taskConfig = buildTaskConfig(task, tokenId);
        // 库类型
        String dbType = taskConfig.getSourceConnection().getType();
        // 补充配置并检查表连通性
        Map<Long, SyncConfig> syncConfigMap = replenishConfigAndCheckTable(mappings, taskConfig);

        // 获取数据源表的条数,用于后续确定是否已重跑完成
        Map<Long, Integer> sourceDataCountMap = new HashMap<>();
        // Source row counts are taken before any job restarts. Each table's count is later passed
        // to its Flink job, and a count of zero finishes the rerun at once.
        syncConfigMap.forEach((key, value) -> {
            // Each count goes through the mapping's own source connection, which holds the
            // database and schema that replenishSyncConfig set for that mapping.
            DataStructProvider obj = DataStructProvider.getDataBaseProvider(parseToDataSourceDTO(value.getSourceConnection()), false, false).getObj();
            sourceDataCountMap.put(key, obj.getTableDataCount(value.getMapping().getSource().getTableName()));
        });

        // Collects the statistics of all selected tables so that the task totals are reduced by
        // one call after the loop, not once per table.
        ReadWriteStatistics totalSub = new ReadWriteStatistics();
        mappings.forEach(item -> {
            TableInfo target = syncConfigMap.get(item.getId()).getMapping().getTarget();
            String fullTableName = DatabaseHelper.getFullTableName(target.getDatabase(), target.getSchema(), target.getTableName());
            recordSyncLog(task.getId(), new DataSyncLogMsg(null, "开始重跑目标表[" + fullTableName + "]脏数据", LEVEL_INFO, TIME_FORMAT.format(LocalDateTime.now())), userInfo.getUserId(), userInfo.getOrganizationId());
            // 累计该表需扣减的统计
            ReadWriteStatistics statistics = JSON.parseObject(item.getReadWriteStatistics(), ReadWriteStatistics.class);
            // Adds this table's counts to the running total. For example, tables with 3 and 5
            // error records lead to 8 being subtracted from the task.
            DataSyncStatisticsHandler.plus(totalSub, statistics);
            // 初始化该同步表的统计信息
            DataSyncTaskTablesPO update = new DataSyncTaskTablesPO();
            update.setId(item.getId());
            // Resets the table's statistics to the initial JSON. Its dirty-data records are then
            // soft-deleted, since the rows they refer to are about to be rewritten.
            update.setReadWriteStatistics(DataSyncStatisticsHandler.TABLE_STATISTICS_INIT);
            baseDao.updateSelective(update);
            // 清除脏数据记录
            clearDirtyDataRecord(item.getId());
        });
        // 扣减累计任务统计
        statisticsHandler.subTaskStatistics(taskId, totalSub);

        for (DataSyncTaskTablesPO mapping : mappings) {
            FlinkTaskInfoDTO flinkInfo = JSON.parseObject(mapping.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
            // A table that has never had a job is skipped here, although its statistics and dirty
            // records were already reset above.
            if (flinkInfo == null) {
                continue;
            }
            // 暂停对应的Flink任务
            stopFlinkJob(flinkInfo, dbType);
            SyncConfig syncConfig = syncConfigMap.get(mapping.getId());
            // 清空目标表数据
            try {
                clearTableData(mapping, syncConfig);
            } catch (IllegalStateException e) {
                continue;
            }
            // 设置作业类型
            flinkInfo.setJob_type(DCConst.DataSyncJobType.RERUN_DIRTY_DATA);

            // The job type was just switched to RERUN_DIRTY_DATA. Because of that, startFlinkJob
            // keeps the new job even when the task itself is not IN_PROGRESS.
            Integer sourceDataCount = sourceDataCountMap.get(mapping.getId());
            // An empty source table produces no rows that could signal completion. So the job is
            // started and a RERUN_COMPLETE stage event is recorded straight away;
            // recordStageChange then logs completion and sets the job type back to DATA_SYNC.
            if (sourceDataCount != null && sourceDataCount == 0) {
                // 数据源无数据,直接启动任务,再更新阶段数据,表示重跑完成
                String completeTime = TIME_FORMAT.format(LocalDateTime.now());
                startFlinkJob(syncConfig, flinkInfo, null, null);
                // The mark comes from StatisticsRecorder.getKey, so recordStageChange can split it
                // back into task id and mapping id. Level RERUN_COMPLETE is not SNAPSHOT, so it is
                // handled as the increment stage.
                recordStageChange(new DataSyncLogMsg(StatisticsRecorder.getKey(syncConfig.getId(), syncConfig.getMapping().getId()),null , "RERUN_COMPLETE", completeTime));
                continue;
            }
            // 开始重跑脏数据
            startFlinkJob(syncConfig, flinkInfo, null, sourceDataCount);
        }
    }

    /**
     * 获取同步任务日志信息
     *
     * @param param   数据同步日志查询DTO
     * @param tokenId 当前用户tokenId
     * @return 同步任务的日志信息
     */
    public DataSyncTaskLogVO getDataSyncTaskLog(DataSyncDataLogQueryDTO param, String tokenId) {

        Query query = new Query();
        // Only log entries of this task that are not deleted are returned, oldest first.
        Criteria where = Criteria.where("task_id").is(param.getTaskId())
                .and("is_delete").is(DCConst.FALSE);
        // startTime is exclusive (gt). The caller passes back the previous returnTime to fetch
        // only newer entries.
        if (param.getStartTime() != null) {
            where.and("create_time").gt(new Date(param.getStartTime()));
        }
        query.addCriteria(where);
        Sort sort = Sort.by(
                Sort.Order.asc("create_time")
        );
        query.with(sort);

        List<DataSyncLogPO> logs = mongoTemplate.find(query, DataSyncLogPO.class, "dc_data_sync_log");
        DataSyncTaskLogVO result = new DataSyncTaskLogVO();
        if (!logs.isEmpty()) {
            // Example: startTime 1000 with entries created at 1500 and 2000 gives returnTime 2000.
            // The next poll with 2000 returns neither of them again.
            result.setReturnTime(logs.get(logs.size() - 1).getCreateTime().getTime());
        } else {
            // 没有新日志返回
            result.setReturnTime(param.getStartTime());
        }
        // Each message is the flattened "time level msg" text built in recordSyncLog.
        List<String> logList = logs.stream().map(DataSyncLogPO::getMsg).collect(Collectors.toList());
        result.setLogs(logList);
        return result;
    }

    /**
     * 执行前清空表(全量)
     *
     * @param mapping  表映射任务对象
     * @param taskInfo flink作业任务
     * @return 表映射任务flink作业信息
     */
    private FlinkTaskInfoDTO clearTableBeforeSync(DataSyncTaskTablesPO mapping,
                                             FlinkTaskInfoDTO taskInfo,
                                             SyncConfig syncConfig) {
        // Only the stage of the previous info is carried over; job ids and job type start out
        // empty.
        FlinkTaskInfoDTO initTaskInfo = new FlinkTaskInfoDTO();
        // For a mapping that has run before, its statistics are subtracted from the task totals
        // and reset, and its dirty records are soft-deleted, because the target rows they describe
        // are about to be deleted.
        if (taskInfo != null) {
            // 重置该同步表的统计信息
            ReadWriteStatistics statistics = JSON.parseObject(mapping.getReadWriteStatistics(), ReadWriteStatistics.class);
            // 扣减累计任务统计
            statisticsHandler.subTaskStatistics(mapping.getDataSyncTaskId(), statistics);
            DataSyncTaskTablesPO tableUpdate = new DataSyncTaskTablesPO();
            tableUpdate.setId(mapping.getId());
            tableUpdate.setReadWriteStatistics(DataSyncStatisticsHandler.TABLE_STATISTICS_INIT);
            baseDao.updateSelective(tableUpdate);
            // 清除脏数据记录
            clearDirtyDataRecord(mapping.getId());

            initTaskInfo.setCurrent_sync_stage(taskInfo.getCurrent_sync_stage());
        }

        // 清空数据
        clearTableData(mapping, syncConfig);

        // An IllegalStateException from clearTableData reaches the caller only after the
        // statistics reset above has already been written.
        return initTaskInfo;
    }

    /**
     * 清空目标表数据
     * @param mapping 表映射任务对象
     * @param syncConfig 任务配置
     */
    private void clearTableData(DataSyncTaskTablesPO mapping, SyncConfig syncConfig) {
        // 删除目标表数据，任务重启
        ConnectInfo targetConn = syncConfig.getTargetConnection();
        // Only the target side is touched; the database comes from the per-mapping target
        // connection set in replenishSyncConfig.
        TableInfo targetTable = syncConfig.getMapping().getTarget();

        // The table reference is built in the target type's SQL dialect from schema and table
        // name; for mysql the schema was set to null earlier.
        String targetTableName = DatabaseHelper.getTableNameSqlStr(
                targetTable.getSchema(),
                targetTable.getTableName(),
                targetConn.getType()
        );

        // A DELETE with no WHERE clause removes every row of the target table.
        String deleteSql = "DELETE FROM " + targetTableName;

        // The connection comes from DataSourceHolder for the target connection. try-with-resources
        // closes both the statement and the connection, even when execute fails.
        try (
                DruidPooledConnection conn = DataSourceHolder.get(targetConn).getConnection();
                PreparedStatement statement = conn.prepareStatement(deleteSql);
        ) {
            statement.execute();
        } catch (Exception e) {
            // The full stack trace goes into the task log at ERROR level, so the user can see why
            // this table was not restarted.
            recordSyncLog(mapping.getDataSyncTaskId(), new DataSyncLogMsg(null, "清空目标表[" +
                    DatabaseHelper.getFullTableName(
                            targetTable.getDatabase(),
                            targetTable.getSchema(),
                            targetTable.getTableName()) + "]异常："
                    + ExceptionUtil.getStackTraceMsg(e), "ERROR", TIME_FORMAT.format(LocalDateTime.now())));
            // The failure is wrapped as an unchecked exception; callers catch it and skip only
            // this mapping.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 逻辑删除脏数据记录
     *
     * @param mappingId 映射Id
     */
    private void clearDirtyDataRecord(Long mappingId) {
        // Soft delete: updateMulti sets is_delete to TRUE on every dirty-data document of the
        // mapping, and nothing is removed.
        Update dirtyUpdate = new Update();
        dirtyUpdate.set("is_delete", DCConst.TRUE);
        Query query = new Query();
        Criteria criteria = new Criteria("data_sync_table_id").is(mappingId);
        query.addCriteria(criteria);
        mongoTemplate.updateMulti(query, dirtyUpdate, "dc_data_sync_dirty_data");
    }

    /**
     * 启动flink作业
     *
     * @param syncConfig    同步配置对象
     * @param flinkTaskInfo flink作业信息对象
     * @param savepoint     保证重启前状态的信息
     */
    public void startFlinkJob(SyncConfig syncConfig, FlinkTaskInfoDTO flinkTaskInfo, SavepointRestoreSettings savepoint) {
        // Overload with no expected source row count, used for normal starts.
        startFlinkJob(syncConfig, flinkTaskInfo, savepoint, null);
    }

    /**
     * 启动flink作业
     *
     * @param syncConfig    同步配置对象
     * @param flinkTaskInfo flink作业信息对象
     * @param savepoint     保证重启前状态的信息
     * @param snapshotCount 存量表条数
     */
    public void startFlinkJob(SyncConfig syncConfig, FlinkTaskInfoDTO flinkTaskInfo, SavepointRestoreSettings savepoint, Integer snapshotCount) {
        // Task and mapping ids are parsed back from the string ids set in buildTaskConfig and
        // buildTableMapping.
        Long taskId = Long.valueOf(syncConfig.getId());
        Long mappingId = Long.valueOf(syncConfig.getMapping().getId());

        String jobId;
        try {
            // If the launch fails, the error is logged to the task and the method returns without
            // touching the mapping row, so the row keeps its previous job id.
            jobId = FlinkApi.executeDataSync(syncConfig, savepoint, snapshotCount);
            LogHelper.info("flink作业启动成功，jobId:" + jobId);
        } catch (Exception e) {
            TableInfo sourceTable = syncConfig.getMapping().getSource();
            String fullTableName = DatabaseHelper.getFullTableName(sourceTable.getDatabase(), sourceTable.getSchema(), sourceTable.getTableName());
            LogHelper.error("[" + fullTableName + "]Flink作业启动异常", ExceptionUtil.getStackTraceMsg(e));
            recordSyncLog(taskId, new DataSyncLogMsg(null, "[" + fullTableName + "]" + "Flink作业启动异常，请尝试暂停任务重新启动: " + ExceptionUtil.getStackTraceMsg(e), "ERROR", TIME_FORMAT.format(LocalDateTime.now())));
            return;
        }
        // The task is read again after the launch because its status may have changed while the
        // job was starting.
        DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);
        String sourceDbType = syncConfig.getSourceConnection().getType();
        // If the task is no longer IN_PROGRESS and this is not a dirty-data rerun, the new job is
        // stopped at once and its id is not stored.
        if (!DCConst.DataSyncTaskRunStatus.IN_PROGRESS.equals(task.getRunStatus())
                && !DCConst.DataSyncJobType.RERUN_DIRTY_DATA.equals(flinkTaskInfo.getJob_type())
        ) {
            LogHelper.info("taskId:" + task.getId() + "，作业未处于运行中状态，暂停flink作业");
            FlinkApi.stopByDbType(jobId, sourceDbType);
            return;
        }

        // 设置当前flinkJob
        flinkTaskInfo.setStoped_job_id(flinkTaskInfo.getCurrent_job_id());
        flinkTaskInfo.setCurrent_job_id(jobId);
        String flinkTaskInfoStr = JSON.toJSONString(flinkTaskInfo);
        // 更新对应表映射任务的flinkTaskInfo字段
        DataSyncTaskTablesPO updateTable = new DataSyncTaskTablesPO();
        updateTable.setId(mappingId);
        updateTable.setUpdateTime(new Date());
        updateTable.setDataSyncTaskInfo(flinkTaskInfoStr);
        baseDao.updateSelective(updateTable);
    }

    /**
     * 停止数据同步任务对应的flink任务
     *
     * @param flinkInfo Flink作业信息对象
     * @param dbType    数据库类型
     */
    private void stopFlinkJob(FlinkTaskInfoDTO flinkInfo, String dbType) {
        // Mappings without job info have nothing to stop.
        if (flinkInfo == null) {
            return;
        }
        FlinkApi.stopByDbType(flinkInfo.getCurrent_job_id(), dbType);
    }

    /**
     * 数据同步任务日志
     *
     * @param logMsg 日志信息对象
     */
    public void recordSyncLog(DataSyncLogMsg logMsg) {
        // The mark has the form built by StatisticsRecorder.getKey; its first part is the task id.
        String[] split = StatisticsRecorder.reverseKey(logMsg.getMark());
        Long taskId = Long.valueOf(split[0]);
        recordSyncLog(taskId, logMsg);

        // A FATAL entry is stored first and then ends the whole task through the statistics
        // handler.
        if ("FATAL".equals(logMsg.getLevel())) {
            // 有无法处理的致命错误需要停止同步任务
            statisticsHandler.terminateDataSyncTask(taskId);
        }
    }

    /**
     * 数据同步任务日志
     *
     * @param taskId 任务id
     * @param logMsg 日志信息对象
     */
    public void recordSyncLog(Long taskId, DataSyncLogMsg logMsg) {
        // Entries from jobs and system paths carry no user or organization.
        recordSyncLog(taskId, logMsg, null, null);
    }

    /**
     * 数据同步任务日志
     *
     * @param taskId 任务id
     * @param logMsg 日志信息对象
     * @param userId 用户id
     * @param orgId  组织机构id
     */
    public void recordSyncLog(Long taskId, DataSyncLogMsg logMsg, Long userId, Long orgId) {
        DataSyncLogPO insert = new DataSyncLogPO();
        // Each entry gets a newly generated id from WorkerId.
        insert.setId((Long) WorkerId.getNextId(Long.class));
        insert.setTaskId(taskId);
        // The text is flattened to "time level msg". For example, time T, level INFO and message
        // "任务已暂停" become "T INFO 任务已暂停", which is the text getDataSyncTaskLog returns.
        insert.setMsg(logMsg.getTime() + " " + logMsg.getLevel() + " " + logMsg.getMsg());
        insert.setLevel(logMsg.getLevel());
        Date now = new Date();
        insert.setUserIdRecord(userId);
        insert.setOrgIdRecord(orgId);
        insert.setCreateTime(now);
        insert.setUpdateTime(now);
        // New entries are marked not deleted, which the is_delete filter in getDataSyncTaskLog
        // requires.
        insert.setIsDelete(DCConst.FALSE);
        mongoTemplate.insert(insert, "dc_data_sync_log");
    }

    /**
     * 任务阶段记录
     *
     * @param logMsg 日志信息对象
     */
    public void recordStageChange(DataSyncLogMsg logMsg) {
        String[] split = StatisticsRecorder.reverseKey(logMsg.getMark());
        Long taskId = Long.valueOf(split[0]);
        // The second part of the mark is the mapping id, matching the getKey(taskId, mappingId)
        // order.
        Long mappingId = Long.valueOf(split[1]);

        // Only level SNAPSHOT maps to the snapshot stage; every other level, including
        // RERUN_COMPLETE, maps to the increment stage.
        int stage = "SNAPSHOT".equals(logMsg.getLevel()) ? DCConst.DataSyncTaskStage.SNAPSHOT : DCConst.DataSyncTaskStage.INCREMENT;
        String stageStr = stage == DCConst.DataSyncTaskStage.INCREMENT ? "增量" : "存量";

        DataSyncTaskTablesPO mapping = dataSyncDao.selectDataSyncTaskTableById(mappingId);
        FlinkTaskInfoDTO flinkTaskInfo = JSON.parseObject(mapping.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
        // The source table name is built from the mapping row, not from a SyncConfig, because no
        // config exists on this callback path.
        String fullTableName = DatabaseHelper.getFullTableName(mapping.getSourceDatabaseName(), mapping.getSourceDatabaseSchema(), mapping.getSourceTableName());

        // A mapping without stored job info has no stage to advance, so the event is dropped.
        if (flinkTaskInfo == null) {
            return;
        }

        // 是否进入下一个同步阶段
        boolean intoNextStage = (flinkTaskInfo.getCurrent_sync_stage() == null)
                || stage > flinkTaskInfo.getCurrent_sync_stage();
        // 是否重跑(全量、脏数据)
        boolean isRerun = !DCConst.DataSyncJobType.DATA_SYNC.equals(flinkTaskInfo.getJob_type());
        // 是否重跑脏数据完成
        boolean rerunDirtyDataFinished = isRerun && "RERUN_COMPLETE".equals(logMsg.getLevel());
        // 非重跑模式下是否进入下一个同步阶段
        boolean dataSyncIntoNextStage = !isRerun && (intoNextStage);

        // Example: stored stage null, job type DATA_SYNC, level SNAPSHOT. That gives intoNextStage
        // true and no rerun, so the snapshot entry is logged and the stage is saved. A second
        // SNAPSHOT event is not greater and changes nothing. With any job type other than
        // DATA_SYNC, only a RERUN_COMPLETE event has an effect.
        if (rerunDirtyDataFinished) {
            // 重跑完成记录
            String completeTime = TIME_FORMAT.format(LocalDateTime.now());

            // Looks up the main metadata entity of the target directory, to get the target table
            // name and the data source whose type decides the schema.
            IMetadataDao metadaDao = ServiceUtil.getMetadataDao("Collection", IMetadataDao.class);
            MetadataEntityPO entity = metadaDao.selectIsMasterMetadataEntityByDirectoryId(mapping.getTargetTableDirectoryId());
            DataSourceVO targetDataSource = (DataSourceVO)standardClient.getPlaintextDataSourceById(entity.getDataSourceId(), "Collection", DEFAULT_TOKEN).getObj();
            this.recordSyncLog(
                    taskId,
                    new DataSyncLogMsg(
                            null,
                            "目标表[" + DatabaseHelper.getFullTableName(mapping.getTargetDatabaseName(), "mysql".equals(targetDataSource.getType()) ? null : entity.getDataSchemaName(), entity.getEntityTableName()) + "]脏数据重跑完成",
                            LEVEL_INFO,
                            completeTime
                    )
            );
            // A rerun that finished before the mapping had reached the increment stage also logs
            // entry into the increment stage, because the stage is saved as increment below.
            if (intoNextStage) {
                // 如果处于存量阶段,则进入增量阶段日志
                String msg = "[" + fullTableName + "]" + "进入增量同步阶段";
                this.recordSyncLog(taskId, new DataSyncLogMsg(null, msg, LEVEL_INFO, completeTime));
            }
            // 重跑脏数据完成时,若任务不处于运行中状态,需要停止对应的Flink作业
            DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);
            // A rerun job may run while the task is paused (startFlinkJob allows this), so it is
            // stopped here once the rerun is done, unless the task is running.
            if (!DCConst.DataSyncTaskRunStatus.IN_PROGRESS.equals(task.getRunStatus())) {
                DataSourceVO dataSource = (DataSourceVO) standardClient.getPlaintextDataSourceById(task.getSourceDataSourceId(), "Collection", DEFAULT_TOKEN).getObj();
                String dbType = dataSource.getType();
                stopFlinkJob(flinkTaskInfo, dbType);
            }
        } else if (dataSyncIntoNextStage) {
            // When the first event seen is already the increment stage, a snapshot entry is logged
            // first, so the log always shows both stages in order.
            if (flinkTaskInfo.getCurrent_sync_stage() == null && stage == DCConst.DataSyncTaskStage.INCREMENT) {
                // 首次即进入增量阶段时,先补记进入存量同步阶段日志
                String msg = "[" + fullTableName + "]" + "进入存量同步阶段";
                this.recordSyncLog(taskId, new DataSyncLogMsg(null, msg, LEVEL_INFO, logMsg.getTime()));
            }
            String msg = "[" + fullTableName + "]" + "进入" + stageStr + "同步阶段";
            this.recordSyncLog(taskId, new DataSyncLogMsg(null, msg, LEVEL_INFO, logMsg.getTime()));
        }

        // The stage is saved only when the event advanced the stage or finished a rerun. Other
        // events leave the mapping row unchanged.
        if (dataSyncIntoNextStage || rerunDirtyDataFinished) {
            DataSyncTaskTablesPO update = new DataSyncTaskTablesPO();
            update.setId(mapping.getId());
            // 记录任务阶段
            flinkTaskInfo.setCurrent_sync_stage(stage);
            // After a rerun completes, the job type goes back to DATA_SYNC, so later stage events
            // follow the normal path again.
            if (rerunDirtyDataFinished) {
                // 重跑脏数据完成后,切回任务类型为数据任务(全量+增量)
                flinkTaskInfo.setJob_type(DCConst.DataSyncJobType.DATA_SYNC);
            }
            update.setUpdateTime(new Date());
            update.setDataSyncTaskInfo(JSON.toJSONString(flinkTaskInfo));
            baseDao.updateSelective(update);
        }
    }

    /**
     * 构建任务配置
     *
     * @param task 同步任务
     * @return 任务配置
     */
    private SyncConfig buildTaskConfig(DataSyncTaskPO task, String tokenId) {
        // 构建任务配置
        SyncConfig taskConfig = new SyncConfig();
        // The task id is stored as a string; startFlinkJob and the stage callbacks parse it back.
        taskConfig.setId(String.valueOf(task.getId()));
        // 构建其他配置信息
        taskConfig.setSetting(buildSyncSetting(task));
        // 设置源数据库和目标数据库连接信息
        DataSourceVO sourceVO = getNotEncryptDataSource(task.getSourceDataSourceId(), "Collection", tokenId);
        // Source and target are checked separately, so the error names whichever data source has
        // an unsupported type.
        if (notSuppotDatabaseType(sourceVO.getType())) {
            // 源端数据库类型不支持
            throw new BusinessException(
                    StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_DATASOURCE_NOT_SUPPORT.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_DATASOURCE_NOT_SUPPORT.getMessage(), sourceVO.getName())
            );
        }
        // The connection is built from the decrypted data source, so the password in the config is
        // plaintext.
        taskConfig.setSourceConnection(buildConn(sourceVO));
        DataSourceVO targetVO = getNotEncryptDataSource(task.getTargetDataSourceId(), "Collection", tokenId);
        if (notSuppotDatabaseType(targetVO.getType())) {
            // 目标库类型不支持
            throw new BusinessException(
                    StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_DATASOURCE_NOT_SUPPORT.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_DATASOURCE_NOT_SUPPORT.getMessage(), targetVO.getName())
            );
        }
        taskConfig.setTargetConnection(buildConn(targetVO));
        return taskConfig;
    }

    /**
     * 校验数据表是否存在并构建任务集合以及任务对应的同步配置
     *
     * @param mappings   表映射集合
     * @param taskConfig 任务信息对象
     * @return 所有任务对应的同步配置
     */
    private Map<Long, SyncConfig> replenishConfigAndCheckTable(List<DataSyncTaskTablesPO> mappings, SyncConfig taskConfig) {
        // 校验数据表是否存在并构建任务集合以及任务对应的同步配置
        Map<Long, SyncConfig> syncConfigMap = new HashMap<>();
        // Each mapping gets its own config copy, and both of its tables must exist. The first
        // missing table throws and stops the whole start.
        for (DataSyncTaskTablesPO mapping : mappings) {
            // 开始处理子task
            SyncConfig syncConfig = replenishSyncConfig(taskConfig, mapping);
            syncConfigMap.put(mapping.getId(), syncConfig);
            // 检查表是否存在
            checkIsTableExist(syncConfig.getMapping().getSource().getTableName(), syncConfig.getSourceConnection());
            checkIsTableExist(syncConfig.getMapping().getTarget().getTableName(), syncConfig.getTargetConnection());
        }
        return syncConfigMap;
    }

    /**
     * 构建连接配置信息
     *
     * @param source 数据源信息VO
     * @return 连接配置
     */
    public ConnectInfo buildConn(DataSourceVO source) {
        // The inverse of parseToDataSourceDTO. The password is copied as given; callers here pass
        // the decrypted source from getNotEncryptDataSource.
        ConnectInfo info = new ConnectInfo();
        info.setType(source.getType());
        info.setHost(source.getIpName());
        info.setPort(source.getPort());
        info.setUsername(source.getUser());
        info.setPassword(source.getPassword());
        info.setDatabase(source.getDbName());
        info.setSchema(source.getDbSchema());
        return info;
    }

    /**
     * 构建同步配置
     *
     * @param task 任务信息
     * @return 同步配置
     */
    public SyncSetting buildSyncSetting(DataSyncTaskPO task) {
        // 构建同步配置
        SyncSetting syncSetting = new SyncSetting();
        // Start time and sync status field names are set on every setting. buildFieldMappings adds
        // these as target columns when no mapping covers them.
        syncSetting.setStartTime(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        syncSetting.setSyncStatus(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
        // 记录时间戳
        if (DCConst.TRUE.equals(task.getSyncMarkTimestamp())) {
            syncSetting.setLastModifyTime(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
        }
        if (DCConst.TRUE.equals(task.getDeleteMode())) {
            syncSetting.setIsDelete(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE));
        }
        // 同步表结构变更
        syncSetting.setIncludeSchemaChanges(DCConst.TRUE.equals(task.getSyncTableStructureChange()));
        return syncSetting;
    }

    /**
     * 构建表映射信息
     *
     * @param mapping 数据同步任务表映射对象
     * @param setting 同步配置
     * @return 表映射
     */
    public TableMapping buildTableMapping(DataSyncTaskTablesPO mapping, SyncSetting setting) {
        // 获取对应的表映射字段
        TableMapping tableMapping = new TableMapping();
        // The mapping id is stored as a string and becomes the second part of the statistics key
        // used in stage events.
        tableMapping.setId(String.valueOf(mapping.getId()));

        // 构建字段映射配置
        List<DataSyncTaskFieldsPO> syncTaskFieldsList = dataSyncDao.selectDataTaskFieldListByTaskTableId(mapping.getId());
        tableMapping.setFieldMappings(buildFieldMappings(syncTaskFieldsList, setting));

        // 查询主元数据表 获取目标表名称
        ResAndDataEntityDTO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(mapping.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA, mapping.getPlatCode(), DEFAULT_TOKEN);

        // 构建源表和目标表信息
        TableInfo sourceTable = new TableInfo(mapping.getSourceTableName(), mapping.getSourceDatabaseName(), mapping.getSourceDatabaseSchema(), getSourceColumns(syncTaskFieldsList));
        TableInfo targetTable = new TableInfo(entity.getEntityTableName(), mapping.getTargetDatabaseName(), mapping.getSourceDatabaseSchema(), null);
        tableMapping.setSource(sourceTable);
        tableMapping.setTarget(targetTable);

        return tableMapping;
    }

    /**
     * 补充表映射配置,准备好对应任务的启动配置
     *
     * @param taskConfig 任务配置
     * @param mapping    表映射
     * @return 表映射任务同步配置
     */
    private SyncConfig replenishSyncConfig(SyncConfig taskConfig, DataSyncTaskTablesPO mapping) {
        // 构建表映射配置
        SyncConfig syncConfig = new SyncConfig();
        // The task config and both connections are copied, so the per-mapping database and schema
        // changes below do not leak into the shared task config or into other mappings.
        BeanUtils.copyProperties(taskConfig, syncConfig);
        ConnectInfo sourceConn = new ConnectInfo();
        BeanUtils.copyProperties(taskConfig.getSourceConnection(), sourceConn);
        syncConfig.setSourceConnection(sourceConn);
        ConnectInfo targetConn = new ConnectInfo();
        BeanUtils.copyProperties(taskConfig.getTargetConnection(), targetConn);
        syncConfig.setTargetConnection(targetConn);

        // The setting is passed on so that buildFieldMappings can add missing system columns.
        TableMapping tableMapping = buildTableMapping(mapping, syncConfig.getSetting());
        syncConfig.setMapping(tableMapping);

        // 如果库为mysql, mysql的schema和database都是设置为数据库名称,因此需要将schema字段设为null
        syncConfig.getSourceConnection().setDatabase(tableMapping.getSource().getDatabase());
        // For mysql, database and schema name the same thing, so the schema is cleared on both the
        // connection and the table info; other types take the mapping's schema.
        if ("mysql".equals(syncConfig.getSourceConnection().getType())) {
            syncConfig.getSourceConnection().setSchema(null);
            tableMapping.getSource().setSchema(null);
        } else {
            syncConfig.getSourceConnection().setSchema(tableMapping.getSource().getSchema());
        }
        syncConfig.getTargetConnection().setDatabase(tableMapping.getTarget().getDatabase());
        if ("mysql".equals(syncConfig.getTargetConnection().getType())) {
            syncConfig.getTargetConnection().setSchema(null);
            tableMapping.getTarget().setSchema(null);
        } else {
            syncConfig.getTargetConnection().setSchema(tableMapping.getTarget().getSchema());
        }
        return syncConfig;
    }

    /**
     * 构建字段映射
     *
     * @param syncTaskFieldsList 字段映射集合
     * @param setting            同步配置
     * @return 字段映射集合
     */
    public List<FieldMapping> buildFieldMappings(List<DataSyncTaskFieldsPO> syncTaskFieldsList, SyncSetting setting) {
        // 获取表映射下的字段配置信息
        List<Long> infoItemIds = syncTaskFieldsList.stream().map(DataSyncTaskFieldsPO::getTargetFieldId).distinct().collect(Collectors.toList());
        // Target field metadata is fetched in one remote call for all distinct target field ids.
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = (List<MetadataFieldWithElementVO>) standardClient.getFieldWithElementByIds(infoItemIds, DCConst.DataResourceCategory.DATA, "Collection", DEFAULT_TOKEN).getObj();
        // 获取表映射下的字段配置信息
        Map<Long, MetadataEntityInfoItemPO> infoItemMap = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS)
                .stream().collect(Collectors.toMap(MetadataEntityInfoItemPO::getInfoItemId, Function.identity(), (k1, k2) -> k1));

        // These flags record which system columns the user already mapped, so none of them is
        // added twice.
        boolean hasIsDelete = false;
        boolean hasSyncStatus = false;
        boolean hasStartTime = false;
        boolean hasLastModifyTime = false;

        // Room for the mapped fields plus the four system columns that may be added.
        List<FieldMapping> fieldMappingList = new ArrayList<>(syncTaskFieldsList.size() + 4);
        for (DataSyncTaskFieldsPO po : syncTaskFieldsList) {
            // 只同步映射上的源字段
            if (po.getTargetFieldId() == null) {
                continue;
            }
            FieldMapping fieldMapping = new FieldMapping();
            fieldMapping.setSource(po.getSourceFieldName());

            // 查询目标字段信息
            MetadataEntityInfoItemPO targetInfoItem = infoItemMap.get(po.getTargetFieldId());
            // A target id that is unknown in the metadata leaves the target null, and the field is
            // then skipped.
            if (targetInfoItem != null) {
                fieldMapping.setTarget(targetInfoItem.getDataItemName());
                fieldMapping.setTargetPrimaryKey(DCConst.TRUE.equals(targetInfoItem.getIsPrimaryKey()));
            }
            if (fieldMapping.getTarget() == null) {
                continue;
            }
            fieldMappingList.add(fieldMapping);

            // Comparison ignores case. A null setting name never matches, because
            // equalsIgnoreCase(null) is false.
            if (fieldMapping.getTarget().equalsIgnoreCase(setting.getIsDelete())) {
                hasIsDelete = true;
            } else if (fieldMapping.getTarget().equalsIgnoreCase(setting.getSyncStatus())) {
                hasSyncStatus = true;
            } else if (fieldMapping.getTarget().equalsIgnoreCase(setting.getStartTime())) {
                hasStartTime = true;
            } else if (fieldMapping.getTarget().equalsIgnoreCase(setting.getLastModifyTime())) {
                hasLastModifyTime = true;
            }
        }
        // Unmapped system columns get a null source, no primary-key flag, and are only added when
        // the setting names them.
        if (!hasIsDelete && setting.getIsDelete() != null) {
            fieldMappingList.add(new FieldMapping(null, setting.getIsDelete(), false));
        }
        if (!hasStartTime && setting.getStartTime() != null) {
            fieldMappingList.add(new FieldMapping(null, setting.getStartTime(), false));
        }
        if (!hasLastModifyTime && setting.getLastModifyTime() != null) {
            fieldMappingList.add(new FieldMapping(null, setting.getLastModifyTime(), false));
        }
        if (!hasSyncStatus && setting.getSyncStatus() != null) {
            fieldMappingList.add(new FieldMapping(null, setting.getSyncStatus(), false));
        }
        return fieldMappingList;
    }

    /**
     * 获取表字段映射
     *
     * @param fields 字段映射
     * @return 表字段映射集合
     */
    public List<ColumnStruct> getSourceColumns(List<DataSyncTaskFieldsPO> fields) {
        // Fields without a source name produce no source column.
        return fields.stream()
                .filter(item -> item.getSourceFieldName() != null)
                .map(item -> {
                    ColumnStruct column = new ColumnStruct();
                    column.setName(item.getSourceFieldName());

                    // Example: "decimal(10,2)" splits on the brackets into "decimal" and "10,2",
                    // giving type decimal, length 10 and scale 2. "varchar(null)" sets no length,
                    // and "int" sets only the type.
                    String sourceFieldType = item.getSourceFieldType();
                    // 数据类型+数据大小+数据精度
                    String[] fieldTypeParts = sourceFieldType.split("\\(|\\)");
                    if (fieldTypeParts.length > 0) {
                        column.setTypeName(fieldTypeParts[0].trim());
                    }
                    if (fieldTypeParts.length > 1) {
                        String[] fieldSizeParts = fieldTypeParts[1].split(",");
                        String lengthPart = fieldSizeParts[0].trim();
                        // 处理null或非数字情况
                        try {
                            // Values that are not numbers are ignored. If the length parses but
                            // the scale does not, the length stays set.
                            if (!"null".equals(lengthPart)) {
                                column.setLength(Integer.valueOf(lengthPart));
                            }
                            if (fieldSizeParts.length > 1){
                                column.setScale(Integer.valueOf(fieldSizeParts[1].trim()));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    return column;
                }).collect(Collectors.toList());
    }

    /**
     * 获取未加密数据源
     *
     * @param dataSourceId 数据源Id
     * @param platCode     平台code
     * @param tokenId      当前用户tokenId
     * @return 数据源对象VO
     */
    public DataSourceVO getNotEncryptDataSource(Long dataSourceId, String platCode, String tokenId) {
        // 获取未解密的数据源信息并解密密码
        DataSourceVO dataSource = (DataSourceVO) standardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCode, tokenId).getObj();
        // The stored password is decrypted with the SM2 encryptor under the DATACENTER group key
        // before the data source is used to connect.
        String decryptPassword = EncryptManagerFactory.getEncrypt("SM2").decrypt(dataSource.getPassword(), CoreConst.GroupKeyType.DATACENTER);
        dataSource.setPassword(decryptPassword);
        return dataSource;
    }

    /**
     * 检查表是否存在
     *
     * @param tableName   表名称
     * @param connectInfo 连接信息
     */
    private void checkIsTableExist(String tableName, ConnectInfo connectInfo) {
        // 数据库操作对象
        DataSourceDTO dataSource = parseToDataSourceDTO(connectInfo);
        // 检查数据表状态
        ResultEntity<DataStructProvider> result = DataStructProvider.getDataBaseProvider(dataSource, false, false);
        // Any result code other than DCConst.FALSE is treated as a failure to open the provider
        // and is passed on as a BusinessException.
        if (!DCConst.FALSE.equals(result.getCode())) {
            throw new BusinessException(result.getCode(), result.getMsg());
        }
        DataStructProvider provider = result.getObj();
        // Only an explicit TRUE counts as existing; false or null both raise the table-not-exist
        // error with the full table name.
        if (!Boolean.TRUE.equals(provider.isExistsTable(tableName))) {
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TABLE_NOT_EXIST.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TABLE_NOT_EXIST.getMessage(), DatabaseHelper.getFullTableName(connectInfo.getDatabase(), connectInfo.getSchema(), tableName)));
        }
    }

    /**
     * 连接信息转换为数据源DTO
     *
     * @param connectInfo 连接信息VO
     * @return 数据源DTO
     */
    private DataSourceDTO parseToDataSourceDTO(ConnectInfo connectInfo) {
        // The inverse of buildConn, used for row counts and table checks through
        // DataStructProvider.
        DataSourceDTO dataSource = new DataSourceDTO();
        dataSource.setType(connectInfo.getType());
        dataSource.setIpName(connectInfo.getHost());
        dataSource.setPort(connectInfo.getPort());
        dataSource.setUser(connectInfo.getUsername());
        dataSource.setPassword(connectInfo.getPassword());
        dataSource.setDbName(connectInfo.getDatabase());
        dataSource.setDbSchema(connectInfo.getSchema());
        return dataSource;
    }

    /**
     * 创建目标表
     *
     * @param task          任务信息
     * @param entity        实体
     * @param targetColumns 目标表字段
     * @param provider      数据库
     * @param platCode      平台code
     * @param tokenId       当前用户tokenId
     * @return 表是否创建成功
     */
    public Boolean createTargetTable(DataSyncTaskPO task, MetadataEntityVO entity, List<TableColumnsVO> targetColumns, DataStructProvider provider, String platCode, String tokenId) {
        // Info items are keyed by data item name; when two items share a name, the later one wins.
        Map<String, MetadataEntityInfoItemPO> infoItemMap = MetadataManager
                .getEntityInfoItemsByEntityId(
                        entity.getEntityId(),
                        DCConst.DataResourceCategory.DATA,
                        platCode,
                        tokenId
                ).stream().collect(Collectors.toMap(MetadataEntityInfoItemPO::getDataItemName, Function.identity(), (k1, k2) -> k2));

        List<Long> dataItemIds = infoItemMap.values().stream().map(MetadataEntityInfoItemPO::getDataItemId).distinct().collect(Collectors.toList());
        // Without any data items no table is created, and false is returned.
        if (dataItemIds.isEmpty()) {
            return false;
        }

        Map<Long, MetadataEntityDataItemVO> dataItemMap = ((List<MetadataEntityDataItemVO>)
                standardClient.getMetadataEntityDataItemByIds(dataItemIds, "Collection", DEFAULT_TOKEN)
                        .getObj()).stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));

        Map<String, MetadataTypeVO> dataTypeMap = ((List<MetadataTypeVO>)
                standardClient.getMetadataTypeList("Collection", DEFAULT_TOKEN)
                        .getObj()).stream().collect(Collectors.toMap(MetadataTypeVO::getDataTypeName, Function.identity(), (k1, k2) -> k2));

        List<ColumnParamDTO> columns = new ArrayList<>();

        // The flags start true when the task's delete mode or timestamp field equals 1, and they
        // are cleared below if a target column already has that name.
        boolean needIsDelete = Objects.equals(task.getDeleteMode(), 1);
        boolean needTimestamp = Objects.equals(task.getSyncMarkTimestamp(), 1);

        String isDelete = SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE);
        String lastModifyTime = SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME);

        // Only target columns with both an info item and a data item become table columns; all
        // others are left out.
        for (TableColumnsVO targetColumn : targetColumns) {
            MetadataEntityInfoItemPO infoItem = infoItemMap.get(targetColumn.getFieldName());
            if (infoItem == null) {
                continue;
            }
            MetadataEntityDataItemVO dataItem = dataItemMap.get(infoItem.getDataItemId());
            if (dataItem == null) {
                continue;
            }

            ColumnParamDTO columnParam = assembleColumnParam(targetColumn, infoItem, dataItem, dataTypeMap, provider.getDbType());

            // An is_delete or last-modify column that is already present clears its flag, so the
            // system column is not added again below.
            if (needIsDelete && isDelete.equals(targetColumn.getFieldName())) {
                needIsDelete = false;
            }
            if (needTimestamp && lastModifyTime.equals(targetColumn.getFieldName())) {
                needTimestamp = false;
            }

            columns.add(columnParam);
        }

        // Fractional-second precision of 3 is used for mysql and sqlserver; for other types the
        // length stays null.
        Integer sysTimeLength = ("mysql".equals(provider.getDbType()) || "sqlserver".equals(provider.getDbType())) ? 3 : null;
        // The DateTime type taken from the shared map is changed in place, and the same object
        // serves START_TIME and, when needed, LAST_MODIFY_TIME.
        MetadataTypeVO sysTimeType = dataTypeMap.get("DateTime");
        if ("mysql".equals(provider.getDbType())) {
            sysTimeType.setMysqlDbType("datetime");
        } else if ("sqlserver".equals(provider.getDbType())) {
            sysTimeType.setSqlDbType("datetime2");
        }
        // START_TIME and SYNC_STATUS are appended after the mapped columns on every call that gets
        // this far.
        columns.add(new ColumnParamDTO(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), sysTimeType, sysTimeLength, 0, DCConst.TRUE, DCConst.FALSE));
        columns.add(new ColumnParamDTO(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), dataTypeMap.get("Int"), 0, 0, DCConst.TRUE, DCConst.FALSE));
        if (needIsDelete) {
            columns.add(new ColumnParamDTO(isDelete, dataTypeMap.get("Int"), 0, 0, DCConst.TRUE, DCConst.FALSE));
        }

        if (needTimestamp) {
            columns.add(new ColumnParamDTO(lastModifyTime, sysTimeType, sysTimeLength, 0, DCConst.TRUE, DCConst.FALSE));
        }

        TableParamDTO result = new TableParamDTO();
        result.setTableName(entity.getEntityTableName());
        // The schema is set only for types other than mysql, in line with how replenishSyncConfig
        // treats mysql.
        if (!"mysql".equals(provider.getDbType())) {
            result.setSchemaName(entity.getDataSchemaName());
        }
        result.setColumns(columns);
        return provider.createTable(result);
    }

    /**
     * Builds one column definition. It starts from a copy of the standard metadata type, then
     * replaces the type name for the target database with the column's own parsed type, takes
     * length and scale from the column, and turns a primary-key info item into a non-nullable key
     * column.
     */
    private ColumnParamDTO assembleColumnParam(TableColumnsVO targetColumn,
                                               MetadataEntityInfoItemPO infoItem,
                                               MetadataEntityDataItemVO dataItem,
                                               Map<String, MetadataTypeVO> dataTypeMap,
                                               String dbType) {
        ColumnParamDTO columnParam = new ColumnParamDTO();
        columnParam.setColumnName(targetColumn.getFieldName());
        MetadataTypeVO standardType = dataTypeMap.get(dataItem.getDataType());
        // 将标准数据类型映射的数据库类型改为目标表字段原先的类型
        Map<String, Object> typeInfo = FieldTypeValidatorHandler.parseFieldType(targetColumn.getFieldType());
        // A data type unknown to the metadata type list starts from an empty type rather than
        // failing.
        if (standardType == null) {
            standardType = new MetadataTypeVO();
        }
        MetadataTypeVO newType = new MetadataTypeVO();
        // Working on a copy keeps the shared type map unchanged for other columns.
        BeanUtils.copyProperties(standardType, newType);

        String type = (String) typeInfo.get("type");
        // Only the type name for the target database is replaced; names for other databases keep
        // their standard values.
        if ("mysql".equals(dbType)) {
            newType.setMysqlDbType(type);
        } else if ("sqlserver".equals(dbType)) {
            newType.setSqlDbType(type);
        } else if ("postgresql".equals(dbType)) {
            newType.setPgsqlDbType(type);
        }
        columnParam.setColumnType(newType);

        // The declared field size takes precedence, and the length parsed from the type string is
        // used only when the size is null.
        columnParam.setColumnLength(targetColumn.getFieldSize() == null ? (Integer) typeInfo.get("length") : targetColumn.getFieldSize());
        columnParam.setColumnScale((Integer) typeInfo.get("dataScale"));
        if (DCConst.TRUE.equals(infoItem.getIsPrimaryKey())) {
            columnParam.setIsNull(DCConst.FALSE);
            columnParam.setIsPrimaryKey(DCConst.TRUE);
        } else {
            columnParam.setIsNull(DCConst.TRUE);
            columnParam.setIsPrimaryKey(DCConst.FALSE);
        }
        return columnParam;
    }

    /**
     * 判断数据库类型是否不支持
     *
     * @param type 数据库类型
     * @return 是否类型不支持
     */
    private boolean notSuppotDatabaseType(String type) {
        // The match is exact and case-sensitive against three names; any other value, including
        // null, counts as unsupported.
        return !"mysql".equals(type) && !"sqlserver".equals(type) && !"postgresql".equals(type);
    }
}
