package com.prirera.flink.statistics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import com.prirera.flink.entity.statistics.DirtyInfo;
import com.prirera.flink.entity.statistics.SyncRecord;
import com.prirera.framework.utils.RabbitMQUtil;
import com.ververica.cdc.debezium.utils.datacenter.DataSyncLogMsg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement of the maker's library class com.prirera.flink.statistics.StatisticsRecorder: only the members this
 * service calls, plus what the job's sink uses to report back.
 * <p>
 * The key of a job is "taskId_mappingId". A sink counts its writes here and reports them to the service through
 * RabbitMQ (RabbitMQUtil.publish), since the job runs inside Flink, away from the service:
 * <ul>
 * <li>{@code DC.Resource.dataSyncStatistics}: JSON {@code Map<String, SyncRecord>} keyed by the job key, the input of
 * DataSyncStatisticsHandler.handleStatisticsMsgAsync;</li>
 * <li>{@code DC.Resource.dataSyncLog}: JSON DataSyncLogMsg (INFO, ERROR, FATAL), the input of
 * DataSyncExecutor.recordSyncLog(DataSyncLogMsg);</li>
 * <li>{@code DC.Resource.dataSyncStage}: JSON DataSyncLogMsg (SNAPSHOT, RERUN_COMPLETE, any other level meaning the
 * increment stage), the input of DataSyncExecutor.recordStageChange.</li>
 * </ul>
 * A failed send is logged and dropped; it never stops the job.
 */
public class StatisticsRecorder {

    private static final Logger log = LoggerFactory.getLogger(StatisticsRecorder.class);

    private static final String SEPARATOR = "_";

    private static final String STATISTICS_QUEUE = "DC.Resource.dataSyncStatistics";

    private static final String LOG_QUEUE = "DC.Resource.dataSyncLog";

    private static final String STAGE_QUEUE = "DC.Resource.dataSyncStage";

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String key;

    private SyncRecord record = new SyncRecord();

    public StatisticsRecorder(String key) {
        this.key = key;
    }

    public static String getKey(String taskId, String mappingId) {
        return taskId + SEPARATOR + mappingId;
    }

    /**
     * {taskId, mappingId}
     */
    public static String[] reverseKey(String key) {
        return key.split(SEPARATOR);
    }

    public void read(int count) {
        record.setRead(record.getRead() + count);
    }

    public void insert() {
        record.setInsert(record.getInsert() + 1);
    }

    public void update() {
        record.setUpdate(record.getUpdate() + 1);
    }

    public void delete() {
        record.setDelete(record.getDelete() + 1);
    }

    public void dirty(String reason, String sql, String param) {
        DirtyInfo dirtyInfo = new DirtyInfo();
        dirtyInfo.setReason(reason);
        dirtyInfo.setSql(sql);
        dirtyInfo.setParam(param);
        record.getDirty().add(dirtyInfo);
    }

    /**
     * Sends the counts gathered since the last flush, if any, and starts counting from zero.
     */
    public void flush() {
        SyncRecord sent = record;
        if (sent.getRead() == 0 && sent.getInsert() == 0 && sent.getUpdate() == 0 && sent.getDelete() == 0
                && sent.getDirty().isEmpty()) {
            return;
        }
        record = new SyncRecord();
        publish(STATISTICS_QUEUE, Collections.singletonMap(key, sent));
    }

    public void log(String level, String msg) {
        publish(LOG_QUEUE, new DataSyncLogMsg(key, msg, level, TIME_FORMAT.format(LocalDateTime.now())));
    }

    public void stage(String level) {
        publish(STAGE_QUEUE, new DataSyncLogMsg(key, null, level, TIME_FORMAT.format(LocalDateTime.now())));
    }

    private void publish(String queue, Object message) {
        try {
            RabbitMQUtil.publish(queue, message);
        } catch (Exception e) {
            log.error("数据同步消息发送失败，队列：" + queue + "，标识：" + key, e);
        }
    }
}
