/*
 * Builds and submits Flink CDC jobs that copy one source table into one target table, and controls
 * those jobs through the Flink REST API. The methods are static and read host settings from a
 * static field that Spring fills through the setter, so the bean must be created before any call.
 * Each job reads change events from MySQL, SQL Server or PostgreSQL, turns them into database
 * operations, batches them in one-second windows and writes them to the target. The returned job
 * id is later passed to the stop, status and savepoint methods, and a savepoint path found for an
 * old job lets a new job resume from it.
 */
package com.prirera.data.resource.service.datasync.impl.flink;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.flink.entity.config.ConnectInfo;
import com.prirera.flink.entity.config.SyncConfig;
import com.prirera.flink.entity.config.TableInfo;
import com.prirera.flink.func.DataCenterSink;
import com.prirera.flink.func.MapToSyncOperate;
import com.prirera.flink.func.ToBatchOperateFunc;
import com.prirera.flink.statistics.StatisticsRecorder;
import com.prirera.flink.util.DatabaseHelper;
import com.prirera.framework.exception.BusinessException;
import com.prirera.framework.utils.HttpClientUtil;
import com.ververica.cdc.connectors.mysql.MySqlValidator;
import com.ververica.cdc.connectors.mysql.source.MySqlSource;
import com.ververica.cdc.connectors.postgres.PostgreSQLSource;
import com.ververica.cdc.connectors.sqlserver.SqlServerSource;
import com.ververica.cdc.debezium.DebeziumSourceFunction;
import com.ververica.cdc.debezium.JsonDebeziumDeserializationSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.core.execution.JobClient;
import org.apache.flink.runtime.jobgraph.SavepointRestoreSettings;
import org.apache.flink.streaming.api.CheckpointingMode;
import org.apache.flink.streaming.api.datastream.DataStreamSource;
import org.apache.flink.streaming.api.environment.CheckpointConfig;
import org.apache.flink.streaming.api.environment.RemoteStreamEnvironment;
import org.apache.flink.streaming.api.windowing.assigners.TumblingProcessingTimeWindows;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlinkApi {
    private static final Logger log = LoggerFactory.getLogger(FlinkApi.class);

    /**
     * Static so that the static methods can reach it; it stays null until Spring calls
     * setFlinkConfig.
     */
    private static FlinkConfig FLINK_CONFIG;

    /**
     * Flink reads this in milliseconds, so a checkpoint is taken every 100 seconds.
     */
    private static final Integer CHECKPOINT_INTERVAL = 100000;

    @Autowired
    public void setFlinkConfig(FlinkConfig flinkConfig) {
        FLINK_CONFIG = flinkConfig;
    }

    /**
     * 启动数据同步作业（自动获取最新保存点，从保存点恢复作业）
     *
     * @param syncConfig 数据同步配置
     * @param flinkJobId 原flink作业ID，不为NULL时从其最新保存点开始
     */
    public static String executeDataSync(SyncConfig syncConfig, String flinkJobId) throws Exception {
        // A null setting means the job starts with no restored state, which happens when no old id
        // is given or no savepoint is found for it.
        SavepointRestoreSettings savePointSetting = null;

        if (flinkJobId != null) {
            String savepointPath = getSavepointLocation(flinkJobId);
            if (savepointPath != null) {
                log.info("savepointPath:" + savepointPath);
                savePointSetting = SavepointRestoreSettings.forPath(savepointPath);
            }
        }

        return executeDataSync(syncConfig, savePointSetting);
    }

    /**
     * 按savepoint启动数据同步作业
     *
     * @param syncConfig 数据同步配置
     * @param savepoint  savepoint
     */
    public static String executeDataSync(SyncConfig syncConfig, SavepointRestoreSettings savepoint) throws Exception {

        // Passes a null snapshot count through to the sink.
        return executeDataSync(syncConfig, savepoint, null);
    }

    /**
     * 按savepoint启动数据同步作业
     * 其中包含抽取数据、转换成数据库操作（flatMap）、时间分片和写入目标表
     *
     * @param syncConfig 数据同步配置
     * @param savepoint  savepoint
     * @param snapshotCount 快照数量
     */
    public static String executeDataSync(SyncConfig syncConfig, SavepointRestoreSettings savepoint, Integer snapshotCount
    ) throws Exception {

        // The key is derived from the sync config id and the mapping id, and it prefixes every
        // operator uid and the job name, so all jobs for one mapping share the same uids.
        String logMark = StatisticsRecorder.getKey(syncConfig.getId(), syncConfig.getMapping().getId());

        // Only the savepoint restore settings are supplied; when they are non-null, the cluster
        // restores operator state from that path on submit.
        RemoteStreamEnvironment env = new RemoteStreamEnvironment(FLINK_CONFIG.getHost(), FLINK_CONFIG.getPort(), null, null, null, savepoint);
        // 失败后不重启作业
        env.setRestartStrategy(RestartStrategies.noRestart());

        // Exactly-once checkpoints, together with the retention setting below, keep state that a
        // later restart can reuse.
        env.getCheckpointConfig().setCheckpointingMode(CheckpointingMode.EXACTLY_ONCE);
        // job 被取消时，保留外持久化的 checkpoint 副本
        env.getCheckpointConfig().setExternalizedCheckpointCleanup(CheckpointConfig.ExternalizedCheckpointCleanup.RETAIN_ON_CANCELLATION);
        env.getCheckpointConfig().setCheckpointInterval(CHECKPOINT_INTERVAL);

        String type = syncConfig.getSourceConnection().getType();
        TableInfo sourceTableInfo = syncConfig.getMapping().getSource();
        TableInfo targetTableInfo = syncConfig.getMapping().getTarget();
        Map<String, Object> config = new HashMap<>();
        // Passed to each JSON deserializer so decimal values are written as plain numbers in the
        // emitted JSON.
        config.put("decimal.format", "NUMERIC");

        String fullSourceTableName = DatabaseHelper.getFullTableName(sourceTableInfo.getDatabase(), sourceTableInfo.getSchema(), sourceTableInfo.getTableName());
        String fullTargetTableName = DatabaseHelper.getFullTableName(targetTableInfo.getDatabase(), targetTableInfo.getSchema(), targetTableInfo.getTableName());
        // Builds the Debezium properties that carry the converter settings and the log mark into
        // every source.
        Properties properties = getDbzProperties(logMark, type, fullSourceTableName);

        ConnectInfo sourceConnection = syncConfig.getSourceConnection();

        DataStreamSource<String> sourceData;
        // The type string selects the connector; the MySQL source uses the newer Source API
        // (fromSource), while SQL Server and PostgreSQL use SourceFunction (addSource).
        if ("mysql".equals(type)) {
            // MySQL has no schema level, so tables are named database.table, e.g. "shop.orders".
            String tableName = sourceTableInfo.getDatabase() + "." + sourceTableInfo.getTableName();
            MySqlSource<String> mysqlSource = buildMysqlSource(sourceConnection, tableName, properties, config);
            // Checking the connection settings here makes a bad configuration fail at submission
            // time instead of inside the running job.
            MySqlValidator mySqlValidator = new MySqlValidator(mysqlSource.getConfigFactory().createConfig(0));
            mySqlValidator.validate();
            sourceData = env.fromSource(mysqlSource, WatermarkStrategy.noWatermarks(), "读取CDC");
        } else if ("sqlserver".equals(type)) {
            // SQL Server table lists use schema.table, e.g. "dbo.orders".
            String tableName = sourceTableInfo.getSchema() + "." + sourceTableInfo.getTableName();
            DebeziumSourceFunction<String> sqlSource = buildSqlServerSource(sourceConnection, tableName, properties, config);
            sqlSource.validate();
            sourceData = env.addSource(sqlSource);
        } else if ("postgresql".equals(type)) {
            String tableName = sourceTableInfo.getSchema() + "." + sourceTableInfo.getTableName();
            // The mapping id becomes part of the replication slot name, so each mapping reads
            // through its own slot.
            DebeziumSourceFunction<String> sqlSource = buildPostgreSqlSource(sourceConnection, sourceTableInfo.getSchema(),
                    tableName, properties, config, String.valueOf(syncConfig.getMapping().getId()));
            sqlSource.validate();
            sourceData = env.addSource(sqlSource);
        } else {
            // Any other type is rejected before a job is submitted.
            throw new BusinessException(-1, "暂不支持的数据源类型");
        }

        // Each operator gets a fixed uid so that savepoint state maps back to the same operator on
        // restore; changing a uid would leave that state unmatched. The one-second tumbling
        // processing-time window gathers the operations of each second into one batch before the
        // single-parallelism sink writes them.
        sourceData.uid(logMark + "-listen-1")
                .setParallelism(1)
                .flatMap(new MapToSyncOperate(syncConfig))
                .name("转换成数据库操作")
                .uid(logMark + "-parse-2")
                .windowAll(TumblingProcessingTimeWindows.of(Time.seconds(1)))
                .process(new ToBatchOperateFunc())
                .name("时间分片")
                .uid(logMark + "-split-3")
                .setParallelism(1)
                .addSink(new DataCenterSink(syncConfig, snapshotCount))
                .name("同步到目标表")
                .uid(logMark + "-out-4")
                .setParallelism(1);
        // executeAsync returns as soon as the job is submitted; the job name reads source ->
        // target with the log mark in brackets.
        JobClient client = env.executeAsync(fullSourceTableName + "->" + fullTargetTableName + "(" + logMark + ")");

        return client.getJobID().toString();
    }

    /**
     * A null id is a no-op. SQL Server and PostgreSQL jobs are cancelled with a savepoint, and
     * other types go to the stop endpoint; any failure is logged and not rethrown.
     */
    public static void stopByDbType(String jobId, String type) {
        if (jobId == null) {
            return;
        }
        try {
            if ("sqlserver".equals(type) || "postgresql".equals(type)) {
                FlinkApi.cancelWithSavepoint(jobId);
            } else {
                FlinkApi.stop(jobId);
            }
        } catch (Exception e) {
            log.error("停止flink作业异常,id:" + jobId, e);
        }

    }

    /**
     * 暂停Flink作业
     *
     * @param jobId flink作业ID
     */
    public static void stop(String jobId) {
        // Sends a POST to the job's /stop REST endpoint without a body, then logs the raw
        // response.
        String res = HttpClientUtil.post("http://" + FLINK_CONFIG.getHost() + ":" + FLINK_CONFIG.getPort() + "/" + "jobs/" + jobId + "/stop");
        log.info("暂停Flink作业: jobId:{}，返回值：{}", jobId, res);
    }

    /**
     * 取消Flink作业,并保存保存点
     *  @param jobId flink作业ID
     */
    public static void cancelWithSavepoint(String jobId) {
        JSONObject json = new JSONObject();
        // With cancel-job set to true, the savepoint trigger request also cancels the job after
        // the savepoint is taken.
        json.put("cancel-job", true);
        String res = HttpClientUtil.post("http://" + FLINK_CONFIG.getHost() + ":" + FLINK_CONFIG.getPort() + "/" + "jobs/" + jobId + "/savepoints", json.toJSONString()).toString();
        log.info("取消Flink作业并保存savepoint: jobId:{}，返回值：{}", jobId, res);
    }

    /**
     * 获取Flink作业最新的保存点设置
     *
     * @param jobId flink作业ID
     */
    public static SavepointRestoreSettings getSavepoint(String jobId) {
        // Same lookup as the first executeDataSync overload, but only returns the settings; a null
        // id or a missing savepoint gives null.
        SavepointRestoreSettings savePointSetting = null;
        if (jobId != null) {
            String savepointPath = getSavepointLocation(jobId);
            if (savepointPath != null) {
                log.info("savepointPath:" + savepointPath);
                savePointSetting = SavepointRestoreSettings.forPath(savepointPath);
            }
        }

        return savePointSetting;
    }



    /**
     * Only an exact "RUNNING" state counts as running; a null id, a failed request or a parse
     * error all give false.
     */
    public static boolean isJobRunning(String jobId) {
        if (jobId == null) {
            return false;
        }
        try {
            String state = HttpClientUtil.get("http://" + FLINK_CONFIG.getHost() + ":" + FLINK_CONFIG.getPort() + "/" + "jobs/" + jobId);
            JSONObject object = JSON.parseObject(state);
            return "RUNNING".equals(object.getString("state"));
        } catch (Exception e) {
            log.error("获取flinkJob运行状态失败，id:" + jobId, e);
        }
        return false;
    }


    public static String getSavepointLocation(String jobId) {
        // Asks the cluster for the job's checkpoint statistics; the "latest" object holds the most
        // recent completed checkpoint and savepoint entries.
        String response = HttpClientUtil.get("http://" + FLINK_CONFIG.getHost() + ":" + FLINK_CONFIG.getPort() + "/" + "jobs/" + jobId + "/checkpoints");
        JSONObject jsonObject = JSON.parseObject(response);
        JSONObject latest = jsonObject.getJSONObject("latest");
        // 集群中查不到时，改从历史服务器查询
        if (latest == null) {
            response = HttpClientUtil.get("http://" + FLINK_CONFIG.getHistoryServerHost() + ":" + FLINK_CONFIG.getHistoryServerPort() + "/" + "jobs/" + jobId + "/checkpoints");
            jsonObject = JSON.parseObject(response);
            latest = jsonObject.getJSONObject("latest");
        }
        // Only a savepoint path is returned, never a plain checkpoint, e.g.
        // {"latest":{"savepoint":{"external_path":P}}} gives P, and a latest object without a
        // savepoint entry gives null.
        if (latest != null && latest.getJSONObject("savepoint") != null) {
            return latest.getJSONObject("savepoint").getString("external_path");
        }
        return null;
    }

    public static Properties getDbzProperties(String dataCenterLogMark, String type, String dataCenterSourceName) {
        Properties properties = new Properties();

        // Debezium emits decimal columns as strings, which avoids losing precision in the change
        // events.
        properties.put("decimal.handling.mode", "string");

        // Registers one custom converter under this name; Debezium reads its class and database
        // type from the keys prefixed with the name.
        String pluginName = "mydebeziumconverter";
        properties.put("converters", pluginName);
        properties.put(pluginName + ".type", "com.ververica.cdc.connectors.sqlserver.DebeziumConverter");
        properties.put(pluginName + ".database.type", type);

        // These extra keys travel with the Debezium configuration so the converter can tell which
        // job and source table it serves.
        properties.put("dataCenterLogMark", dataCenterLogMark);
        properties.put("dataCenterSourceName", dataCenterSourceName);

        return properties;
    }

    private static DebeziumSourceFunction<String> buildSqlServerSource(ConnectInfo connectInfo, String tableName,
                                                                       Properties properties, Map<String, Object> config
    ) {
        // The tableList holds the single schema.table name, so only that table's changes are
        // captured.
        return SqlServerSource.<String>builder()
                .hostname(connectInfo.getHost())
                .port(connectInfo.getPort())
                .database(connectInfo.getDatabase())
                .tableList(tableName)
                .username(connectInfo.getUsername())
                .password(connectInfo.getPassword())
                .deserializer(new JsonDebeziumDeserializationSchema(false, config))
                .debeziumProperties(properties)
                .build();
    }

    private static MySqlSource<String> buildMysqlSource(ConnectInfo connectInfo, String tableName, Properties properties,
                                                        Map<String, Object> config) {
        // The server id is random in [0, Integer.MAX_VALUE) so that concurrent jobs are unlikely
        // to present the same replication client id to MySQL. With includeSchemaChanges set, DDL
        // events also flow into the stream next to row changes.
        return MySqlSource.<String>builder()
                .hostname(connectInfo.getHost())
                .port(connectInfo.getPort())
                .databaseList(connectInfo.getDatabase())
                .tableList(tableName)
                .username(connectInfo.getUsername())
                .password(connectInfo.getPassword())
                .scanNewlyAddedTableEnabled(true)
                .serverId(String.valueOf(new Random().nextInt(Integer.MAX_VALUE)))
                .deserializer(new JsonDebeziumDeserializationSchema(false, config))
                .debeziumProperties(properties)
                .includeSchemaChanges(true)
                .build();
    }

    /**
     * The slot name is "flink" plus the mapping id, e.g. mapping 42 uses slot "flink42".
     */
    private static DebeziumSourceFunction<String> buildPostgreSqlSource(ConnectInfo connectInfo, String schemeName,
                                                                        String tableName, Properties properties,
                                                                        Map<String, Object> config, String slotName
    ) {
        // The builder uses the built-in pgoutput logical decoding plugin and restricts capture to
        // the given schema and table.
        return PostgreSQLSource.<String>builder()
                .hostname(connectInfo.getHost())
                .port(connectInfo.getPort())
                .database(connectInfo.getDatabase())
                .schemaList(schemeName)
                .tableList(tableName)
                .username(connectInfo.getUsername())
                .password(connectInfo.getPassword())
                .slotName("flink" + slotName)
                .decodingPluginName("pgoutput")
                .deserializer(new JsonDebeziumDeserializationSchema(false, config))
                .debeziumProperties(properties)
                .build();
    }
}
