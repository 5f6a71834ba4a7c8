/*
 * Keeps read, write, dirty and pending record counters for data-sync tasks and for each table
 * mapping within a task. Batches of SyncRecord keyed by composite keys are first summed per task
 * and added to the task's JSON statistics column, which is mirrored into Redis; they are then
 * added to each mapping's column, and dirty rows go to MongoDB. Once a task's error count reaches
 * its dirty-data threshold, an in-progress task is set to TERMINATION, its Flink jobs are stopped
 * and an ERROR log is written. Reads try Redis first and fall back to the task row, seeding the
 * cache.
 */
package com.prirera.data.resource.service.datasync.impl.statistics;

import com.alibaba.fastjson.JSON;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.FlinkTaskInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncDirtyDataPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncLogPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.vo.datasync.DirtyDataRerunInfoVO;
import com.prirera.data.resource.entity.vo.datasync.ReadWriteStatistics;
import com.prirera.data.resource.entity.vo.datasync.TaskReadWriteStatistics;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.impl.DataSyncThreadPool;
import com.prirera.data.resource.service.datasync.impl.flink.FlinkApi;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.flink.entity.statistics.DirtyInfo;
import com.prirera.flink.entity.statistics.SyncRecord;
import com.prirera.flink.statistics.StatisticsRecorder;
import com.prirera.framework.utils.JedisUtil;
import com.prirera.framework.utils.WorkerId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class DataSyncStatisticsHandler {
    @Autowired
    JedisUtil jedisUtil;
    @Autowired
    BaseDaoImpl baseDao;
    @Autowired
    IDataSyncDao dataSyncDao;
    /**
     * MongoDB template used for the dirty-data and sync-log collections written below.
     */
    @Autowired
    @Qualifier("leadingDataLogMongo")
    MongoTemplate mongoTemplate;
    @Autowired
    private DataStandardClient standardClient;

    /**
     * Prefix joined with the task id, e.g. task 42 gives "DATA_SYNC_STATISTICS:42".
     */
    private static final String DATA_SYNC_STATISTICS_KEY = "DATA_SYNC_STATISTICS:";
    public static final String TABLE_STATISTICS_INIT = JSON.toJSONString(new ReadWriteStatistics());
    public static final String TASK_STATISTICS_INIT = JSON.toJSONString(new TaskReadWriteStatistics());

    /**
     * Returns the cached object when present, otherwise loads the task row. It returns null only
     * when the task does not exist, and a zeroed object when the column parses to null.
     */
    public TaskReadWriteStatistics getTaskReadWriteStatistics(Long taskId){
        String redisKey = getStatisticsRedisKey(taskId);
        TaskReadWriteStatistics taskStatistics = jedisUtil.getObject(redisKey, TaskReadWriteStatistics.class);
        if (taskStatistics != null){
            return taskStatistics;
        }

        DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);
        if (task == null){
            return null;
        }
        TaskReadWriteStatistics statistics = JSON.parseObject(task.getReadWriteStatistics(), TaskReadWriteStatistics.class);
        if (statistics == null) {
            statistics=new TaskReadWriteStatistics();
        }
        // Caches the result under the task key so the next call skips the database.
        jedisUtil.addObject(redisKey,statistics,0);
        return statistics;
    }

    /**
     * Returns only tables that have both task info and statistics JSON and a dirty count above
     * zero, each with its target table name resolved.
     */
    public List<DirtyDataRerunInfoVO> getDirtDataRerunList(Long taskId, Integer res, String platCode, String tokenId){
        List<DataSyncTaskTablesPO> tables = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(taskId);
        // StringUtils.isEmpty treats both null and "" as empty, so either one drops the table
        // before any JSON parsing.
        return tables.stream().filter(item -> {
                    if (StringUtils.isEmpty(item.getDataSyncTaskInfo())){
                        return false;
                    }
                    if (StringUtils.isEmpty(item.getReadWriteStatistics())){
                        return false;
                    }
                    return true;
                }).map(item -> {
                    DirtyDataRerunInfoVO result = new DirtyDataRerunInfoVO();
                    result.setTaskId(item.getDataSyncTaskId());
                    result.setTableId(item.getId());
                    result.setTargetTableDirectoryId(item.getTargetTableDirectoryId());
                    result.setSourceDbName(item.getSourceDatabaseName());
                    FlinkTaskInfoDTO flinkTaskInfoDTO = JSON.parseObject(item.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
                    result.setCurrentStage(flinkTaskInfoDTO.getCurrent_sync_stage());
                    ReadWriteStatistics statistics = JSON.parseObject(item.getReadWriteStatistics(), ReadWriteStatistics.class);
                    result.setDirtyDataCount(statistics.getError().errorRecordCount);
                    return result;
                })
                .filter(item -> item.getDirtyDataCount() > 0)
                .peek(item -> {
                    ResAndDataEntityDTO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(item.getTargetTableDirectoryId(), res, platCode, tokenId);
                    item.setTargetTableName(entity.getEntityTableName());
                }).collect(Collectors.toList());

    }



    /**
     * 处理统计信息-异步
     * @param msg
     */
    public void handleStatisticsMsgAsync(Map<String,SyncRecord> msg){
        // Returns at once; the batch is handled later on the pool returned by
        // DataSyncThreadPool.sequence().
        DataSyncThreadPool.sequence().submit(() -> handleStatisticsMsg(msg));
    }

    /**
     * The task totals are updated first and the per-table rows second, so a task may be terminated
     * before its table rows take in the same batch.
     */
    public void handleStatisticsMsg(Map<String,SyncRecord> msg){
        // 聚合任务
        Map<Long, SyncRecord> taskIncrementMap = msg.entrySet().stream()
                .collect(Collectors.toMap(item -> {
                                    // Element 0 of the reversed key is the task id (element 1,
                                    // read in handleTablesStatistics, is the mapping id); a
                                    // non-numeric part throws NumberFormatException.
                                    String[] keys = StatisticsRecorder.reverseKey(item.getKey());
                                    return Long.valueOf(keys[0]);
                                },
                                Map.Entry::getValue,
                                (prev, next) -> {
                                    // Two tables of one task are merged into a new record: reads
                                    // 10 and 5 with 1 and 2 dirty rows give read 15 and 3 dirty.
                                    // The records in msg stay unchanged for the per-table pass.
                                    SyncRecord merge = new SyncRecord();
                                    merge.setRead(prev.getRead() + next.getRead());
                                    merge.setInsert(prev.getInsert() + next.getInsert());
                                    merge.setUpdate(prev.getUpdate() + next.getUpdate());
                                    merge.setDelete(prev.getDelete() + next.getDelete());
                                    merge.setDirty(new ArrayList<>(prev.getDirty().size()+ next.getDirty().size()));
                                    merge.getDirty().addAll(prev.getDirty());
                                    merge.getDirty().addAll(next.getDirty());
                                    return merge;
                                }));
        // 更新任务
        taskIncrementMap.forEach(this::handleTaskStatistics);
        // 更新子表
        msg.forEach(this::handleTablesStatistics);
    }

    /**
     * Removes a table's totals from its task, then writes the result to the row and to Redis. The
     * task must exist and have statistics JSON, or a NullPointerException follows.
     */
    public void subTaskStatistics(Long taskId,ReadWriteStatistics totalSub){
        DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);
        TaskReadWriteStatistics taskStatistics = JSON.parseObject(task.getReadWriteStatistics(), TaskReadWriteStatistics.class);
        subAndRecalculate(taskStatistics,totalSub);
        DataSyncTaskPO taskUpdate = new DataSyncTaskPO();
        taskUpdate.setId(task.getId());
        taskUpdate.setReadWriteStatistics(JSON.toJSONString(taskStatistics));
        baseDao.updateSelective(taskUpdate);
        String statisticsRedisKey = getStatisticsRedisKey(taskId);
        jedisUtil.addObject(statisticsRedisKey,taskStatistics,0);
    }

    /**
     * When the mapping row is missing, both its counters and its dirty rows are skipped.
     */
    public void handleTablesStatistics(String keyStr,SyncRecord increment){
        String[] keys = StatisticsRecorder.reverseKey(keyStr);
        Long taskId = Long.valueOf(keys[0]);
        Long mappingId = Long.valueOf(keys[1]);
        // 表统计信息
        DataSyncTaskTablesPO mapping = dataSyncDao.selectDataSyncTaskTableById(mappingId);
        if (mapping != null) {
            ReadWriteStatistics statistics = JSON.parseObject(mapping.getReadWriteStatistics(), ReadWriteStatistics.class);
            if (statistics == null){
                statistics = new ReadWriteStatistics();
            }
            incrementStatistics(statistics, increment);
            // The update object carries only the id and the new statistics JSON.
            DataSyncTaskTablesPO update = new DataSyncTaskTablesPO();
            update.setId(mappingId);
            update.setReadWriteStatistics(JSON.toJSONString(statistics));
            baseDao.updateSelective(update);

            // Each dirty entry becomes one document in dc_data_sync_dirty_data with a new WorkerId
            // id, carrying the mapping's user and org ids.
            for (DirtyInfo dirtyInfo : increment.getDirty()) {
                DataSyncDirtyDataPO dirtyData = new DataSyncDirtyDataPO();
                dirtyData.setId(WorkerId.getNextId(Long.class));
                dirtyData.setDataSyncTaskId(taskId);
                dirtyData.setDataSyncTableId(mappingId);
                dirtyData.setDataSyncDirtyDataReason(dirtyInfo.getReason());
                dirtyData.setSql(dirtyInfo.getSql());
                dirtyData.setParameters(dirtyInfo.getParam());
                dirtyData.setUserIdRecord(mapping.getUserIdRecord());
                dirtyData.setOrgIdRecord(mapping.getOrgIdRecord());
                dirtyData.setCreateTime(new Date());
                dirtyData.setUpdateTime(new Date());
                dirtyData.setIsDelete(DCConst.FALSE);
                mongoTemplate.insert(dirtyData,"dc_data_sync_dirty_data");
            }
        }
    }

    /**
     * A missing task is ignored. Otherwise the batch is added, the row and Redis are updated, and
     * the threshold is checked.
     */
    public void handleTaskStatistics(Long taskId, SyncRecord increment){
        // 任务统计信息
        DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);
        if (task == null){
            return;
        }
        TaskReadWriteStatistics taskStatistics = JSON.parseObject(task.getReadWriteStatistics(), TaskReadWriteStatistics.class);
        if (taskStatistics == null){
            taskStatistics = new TaskReadWriteStatistics();
        }
        incrementTaskStatistics(taskStatistics, increment);
        DataSyncTaskPO update = new DataSyncTaskPO();
        update.setId(taskId);
        update.setUpdateTime(new Date());
        update.setReadWriteStatistics(JSON.toJSONString(taskStatistics));
        baseDao.updateSelective(update);
        String statisticsRedisKey = getStatisticsRedisKey(taskId);
        jedisUtil.addObject(statisticsRedisKey,taskStatistics,0);
        //判断脏数据上限
        if(taskStatistics.getErrorRecordCount()>=task.getDirtyDataThresholdValue()){
            terminateDataSyncTask(taskId);
            recordExceedDirtyDataThresholdLog(taskId,task.getDirtyDataThresholdValue());
        }
    }


    /**
     * Beyond the nested counters, it copies totals into the flat summary fields; e.g. 4 inserts, 2
     * updates and 1 delete give a write count of 7.
     */
    public void incrementTaskStatistics(TaskReadWriteStatistics taskStatistics,SyncRecord increment){
        incrementStatistics(taskStatistics, increment);
        // 同步汇总字段
        taskStatistics.setReadRecordCount(taskStatistics.getInput().readRecordCount);
        taskStatistics.setToSyncRecordCount(taskStatistics.getToSync().toSyncRecordCount);
        taskStatistics.setWriteRecordCount(taskStatistics.getOutput().insertRecordCount + taskStatistics.getOutput().updateRecordCount + taskStatistics.getOutput().deleteRecordCount);
        taskStatistics.setErrorRecordCount(taskStatistics.getError().errorRecordCount);
    }

    /**
     * Pending count = read − insert − update − delete − error, e.g. 100 − 60 − 20 − 5 − 3 = 12. It
     * is not clamped, so it goes negative when outputs exceed reads.
     */
    public void incrementStatistics(ReadWriteStatistics statistics,SyncRecord increment){
        ReadWriteStatistics.Input input = statistics.getInput();
        input.readRecordCount+=increment.getRead();
        ReadWriteStatistics.Output output = statistics.getOutput();
        output.insertRecordCount+=increment.getInsert();
        output.updateRecordCount+=increment.getUpdate();
        output.deleteRecordCount+=increment.getDelete();
        ReadWriteStatistics.Error error = statistics.getError();
        error.errorRecordCount += increment.getDirty().size();
        ReadWriteStatistics.ToSync toSync = statistics.getToSync();
        toSync.toSyncRecordCount = input.readRecordCount - output.insertRecordCount - output.updateRecordCount - output.deleteRecordCount- error.errorRecordCount;
    }

    // 中止任务
    public void terminateDataSyncTask(Long taskId){
        List<DataSyncTaskTablesPO> tables = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(taskId);
        DataSyncTaskPO task = dataSyncDao.selectDataSyncTaskById(taskId);

        DataSourceVO dataSource = standardClient.getPlaintextDataSourceById(task.getSourceDataSourceId(), "Collection", "0").getObj();
        String dbType = dataSource.getType();
        // 中止任务
        if(DCConst.DataSyncTaskRunStatus.IN_PROGRESS.equals(task.getRunStatus())){
            DataSyncTaskPO update = new DataSyncTaskPO();
            update.setId(taskId);
            update.setRunStatus(DCConst.DataSyncTaskRunStatus.TERMINATION);
            // The status is written before any job is stopped.
            baseDao.updateSelective(update);
            // Tables with no task info or a RERUN_DIRTY_DATA job type give null and are dropped.
            // distinct() lets a job shared by several tables be stopped once.
            List<String> flinkJobIds = tables.stream().map(item -> {
                        // 收集需要停止的Flink任务
                        FlinkTaskInfoDTO flinkInfo = JSON.parseObject(item.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
                        return flinkInfo != null && !DCConst.DataSyncJobType.RERUN_DIRTY_DATA.equals(Integer.valueOf(flinkInfo.getJob_type())) ? flinkInfo.getCurrent_job_id() : null;
                    })
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());
            flinkJobIds.forEach(item -> FlinkApi.stopByDbType(item,dbType));
        }
    }

    // ================================================ util ================================================
    public static String getStatisticsRedisKey(Long taskId){
        return DATA_SYNC_STATISTICS_KEY + taskId;
    }

    //source plus plus
    public static void plus(ReadWriteStatistics source,ReadWriteStatistics plus){
        source.getInput().readRecordCount += plus.getInput().readRecordCount;

        source.getOutput().updateRecordCount += plus.getOutput().updateRecordCount;
        source.getOutput().insertRecordCount += plus.getOutput().insertRecordCount;
        source.getOutput().deleteRecordCount += plus.getOutput().deleteRecordCount;

        source.getError().errorRecordCount += plus.getError().errorRecordCount;
    }

    //source minus sub, then recalculate
    public static void subAndRecalculate(TaskReadWriteStatistics source,ReadWriteStatistics sub){
        ReadWriteStatistics.Input input = source.getInput();
        ReadWriteStatistics.Output output = source.getOutput();
        ReadWriteStatistics.Error error = source.getError();
        input.readRecordCount -= sub.getInput().readRecordCount;

        output.updateRecordCount -= sub.getOutput().updateRecordCount;
        output.insertRecordCount -= sub.getOutput().insertRecordCount;
        output.deleteRecordCount -= sub.getOutput().deleteRecordCount;

        error.errorRecordCount -= sub.getError().errorRecordCount;

        source.getToSync().toSyncRecordCount = input.readRecordCount - output.insertRecordCount - output.updateRecordCount - output.deleteRecordCount- error.errorRecordCount;

        source.setReadRecordCount(input.readRecordCount);
        source.setToSyncRecordCount(source.getToSync().toSyncRecordCount);
        source.setWriteRecordCount(output.insertRecordCount + output.updateRecordCount + output.deleteRecordCount);
        source.setErrorRecordCount(error.errorRecordCount);
    }

    /**
     * Writes an ERROR entry to dc_data_sync_log whose message starts with the current time and
     * names the threshold. Create and update times share one Date.
     */
    public void recordExceedDirtyDataThresholdLog(Long taskId, Integer dirtyDataThresholdValue){
        DataSyncLogPO insert = new DataSyncLogPO();
        insert.setId(WorkerId.getNextId(Long.class));
        insert.setTaskId(taskId);
        insert.setMsg(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ERROR " + "已达到脏数据阈值【" + dirtyDataThresholdValue + "】，中止任务");
        insert.setLevel("ERROR");
        Date now = new Date();
        insert.setCreateTime(now);
        insert.setUpdateTime(now);
        insert.setIsDelete(DCConst.FALSE);
        mongoTemplate.insert(insert,"dc_data_sync_log");
    }
}
