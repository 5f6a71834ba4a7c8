/*
 * Consumes three RabbitMQ queues and parses each text message from JSON before passing it to the
 * matching service call. Statistics arrive as a map of SyncRecord values and go to the statistics
 * handler, while log and stage messages are both parsed as DataSyncLogMsg and go to the executor.
 * Each method catches every exception itself, so no failure propagates back to the listener
 * container.
 */
package com.prirera.data.resource.service.datasync.impl;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prirera.data.resource.service.datasync.impl.flink.DataSyncExecutor;
import com.prirera.data.resource.service.datasync.impl.statistics.DataSyncStatisticsHandler;
import com.prirera.flink.entity.statistics.SyncRecord;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.exception.ExceptionUtil;
import com.ververica.cdc.debezium.utils.datacenter.DataSyncLogMsg;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands the messages of the running sync jobs (published by their StatisticsRecorder) to the service: counts and
 * dirty data to DataSyncStatisticsHandler, log entries and stage changes to DataSyncExecutor.
 * A message that fails is logged and dropped, not redelivered.
 */
@Component
public class DataSyncMsgListener {

    @Autowired
    DataSyncStatisticsHandler statisticsHandler;

    @Autowired
    DataSyncExecutor dataSyncExecutor;

    /**
     * queuesToDeclare makes Spring AMQP declare the named queue if it does not exist before
     * listening, so consuming does not depend on another party creating it first.
     */
    @RabbitListener(queuesToDeclare = @Queue("DC.Resource.dataSyncStatistics"))
    public void onStatistics(String msg) {
        try {
            // The anonymous TypeReference keeps the generic map type at runtime, so fastjson
            // builds SyncRecord values rather than plain JSON objects; a malformed message throws
            // here and is caught below.
            statisticsHandler.handleStatisticsMsgAsync(JSON.parseObject(msg, new TypeReference<Map<String, SyncRecord>>() {
            }));
        } catch (Exception e) {
            // The full raw message and stack trace go into the log, so a failing payload can be
            // traced afterwards.
            LogHelper.error("处理数据同步统计消息失败：" + msg + "，" + ExceptionUtil.getStackTraceMsg(e));
        }
    }

    @RabbitListener(queuesToDeclare = @Queue("DC.Resource.dataSyncLog"))
    public void onLog(String msg) {
        try {
            // Log and stage messages share the DataSyncLogMsg type; only the executor method that
            // receives them differs.
            dataSyncExecutor.recordSyncLog(JSON.parseObject(msg, DataSyncLogMsg.class));
        } catch (Exception e) {
            LogHelper.error("处理数据同步日志消息失败：" + msg + "，" + ExceptionUtil.getStackTraceMsg(e));
        }
    }

    @RabbitListener(queuesToDeclare = @Queue("DC.Resource.dataSyncStage"))
    public void onStage(String msg) {
        try {
            dataSyncExecutor.recordStageChange(JSON.parseObject(msg, DataSyncLogMsg.class));
        } catch (Exception e) {
            LogHelper.error("处理数据同步阶段消息失败：" + msg + "，" + ExceptionUtil.getStackTraceMsg(e));
        }
    }
}
