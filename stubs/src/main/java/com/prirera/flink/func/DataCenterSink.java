package com.prirera.flink.func;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.prirera.flink.entity.config.ConnectInfo;
import com.prirera.flink.entity.config.SyncConfig;
import com.prirera.flink.entity.config.TableInfo;
import com.prirera.flink.statistics.StatisticsRecorder;
import com.prirera.flink.util.DataSourceHolder;
import com.prirera.flink.util.DatabaseHelper;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;

/**
 * Replacement of the maker's library class com.prirera.flink.func.DataCenterSink: only the members this service
 * calls.
 * <p>
 * Writes each batch into the target table over JDBC, one statement per change. A statement that fails makes the
 * change dirty (reason, SQL, parameters); the others go on. After each batch the counts and dirty rows go to the
 * service through StatisticsRecorder, with an ERROR log entry when rows were dirty. Stage messages: SNAPSHOT at the
 * first snapshot row, an INFO stage message (increment) at the first change after the snapshot or after the last
 * snapshot row, and RERUN_COMPLETE once snapshotCount snapshot rows are written (dirty-data rerun jobs only).
 * A target that cannot be reached is logged FATAL, which makes the service terminate the task, and fails the job.
 */
public class DataCenterSink extends RichSinkFunction<List<SyncOperate>> {

    private static final long serialVersionUID = 1L;

    private static final String LEVEL_INCREMENT = "INFO";

    private final SyncConfig syncConfig;

    private final Integer snapshotCount;

    private transient StatisticsRecorder recorder;

    private transient String tableSql;

    private transient String fullTableName;

    private transient int snapshotWritten;

    private transient boolean snapshotReported;

    private transient boolean incrementReported;

    private transient boolean rerunCompleteReported;

    public DataCenterSink(SyncConfig syncConfig, Integer snapshotCount) {
        this.syncConfig = syncConfig;
        this.snapshotCount = snapshotCount;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        recorder = new StatisticsRecorder(StatisticsRecorder.getKey(syncConfig.getId(), syncConfig.getMapping().getId()));
        TableInfo target = syncConfig.getMapping().getTarget();
        tableSql = DatabaseHelper.getTableNameSqlStr(target.getSchema(), target.getTableName(), syncConfig.getTargetConnection().getType());
        fullTableName = DatabaseHelper.getFullTableName(target.getDatabase(), target.getSchema(), target.getTableName());
    }

    @Override
    public void invoke(List<SyncOperate> batch, Context context) throws Exception {
        ConnectInfo targetConnection = syncConfig.getTargetConnection();
        Connection connection;
        try {
            connection = DataSourceHolder.get(targetConnection).getConnection();
        } catch (SQLException e) {
            recorder.log("FATAL", "目标表[" + fullTableName + "]数据库连接失败：" + e.getMessage());
            throw e;
        }
        int dirtyCount = 0;
        String firstReason = null;
        try (Connection conn = connection) {
            for (SyncOperate operate : batch) {
                if (operate.isSnapshot() && !snapshotReported) {
                    recorder.stage("SNAPSHOT");
                    snapshotReported = true;
                }
                if (!operate.isSnapshot() && !incrementReported) {
                    recorder.stage(LEVEL_INCREMENT);
                    incrementReported = true;
                }
                recorder.read(1);
                List<Object> params = new ArrayList<>();
                String sql = buildSql(operate, params);
                try (PreparedStatement statement = conn.prepareStatement(sql)) {
                    for (int i = 0; i < params.size(); i++) {
                        statement.setObject(i + 1, params.get(i));
                    }
                    statement.executeUpdate();
                    if (SyncOperate.INSERT.equals(operate.getOp())) {
                        recorder.insert();
                    } else if (SyncOperate.UPDATE.equals(operate.getOp())) {
                        recorder.update();
                    } else {
                        recorder.delete();
                    }
                } catch (SQLException e) {
                    dirtyCount++;
                    if (firstReason == null) {
                        firstReason = e.getMessage();
                    }
                    recorder.dirty(e.getMessage(), sql, JSON.toJSONString(params));
                }
                if (operate.isSnapshot()) {
                    snapshotWritten++;
                }
                if (operate.isLastSnapshot() && !incrementReported) {
                    recorder.stage(LEVEL_INCREMENT);
                    incrementReported = true;
                }
            }
        }
        recorder.flush();
        if (dirtyCount > 0) {
            recorder.log("ERROR", "目标表[" + fullTableName + "]有" + dirtyCount + "条数据写入失败：" + firstReason);
        }
        if (snapshotCount != null && snapshotWritten >= snapshotCount && !rerunCompleteReported) {
            recorder.stage("RERUN_COMPLETE");
            rerunCompleteReported = true;
        }
    }

    @Override
    public void close() throws Exception {
        if (recorder != null) {
            recorder.flush();
        }
        super.close();
    }

    /**
     * INSERT of the values, UPDATE of the values by the keys, DELETE by the keys; a DELETE with values (soft delete)
     * is an UPDATE.
     */
    private String buildSql(SyncOperate operate, List<Object> params) {
        String dbType = syncConfig.getTargetConnection().getType();
        StringBuilder sql = new StringBuilder();
        if (SyncOperate.INSERT.equals(operate.getOp())) {
            StringBuilder marks = new StringBuilder();
            sql.append("INSERT INTO ").append(tableSql).append(" (");
            for (Map.Entry<String, Object> entry : operate.getValues().entrySet()) {
                if (!params.isEmpty()) {
                    sql.append(", ");
                    marks.append(", ");
                }
                sql.append(quote(entry.getKey(), dbType));
                marks.append('?');
                params.add(entry.getValue());
            }
            sql.append(") VALUES (").append(marks).append(')');
            return sql.toString();
        }
        if (operate.getValues().isEmpty()) {
            sql.append("DELETE FROM ").append(tableSql);
        } else {
            sql.append("UPDATE ").append(tableSql).append(" SET ");
            for (Map.Entry<String, Object> entry : operate.getValues().entrySet()) {
                if (!params.isEmpty()) {
                    sql.append(", ");
                }
                sql.append(quote(entry.getKey(), dbType)).append(" = ?");
                params.add(entry.getValue());
            }
        }
        boolean first = true;
        for (Map.Entry<String, Object> entry : operate.getKeys().entrySet()) {
            sql.append(first ? " WHERE " : " AND ").append(quote(entry.getKey(), dbType));
            if (entry.getValue() == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(entry.getValue());
            }
            first = false;
        }
        return sql.toString();
    }

    private static String quote(String column, String dbType) {
        if ("sqlserver".equals(dbType)) {
            return "[" + column + "]";
        }
        if ("postgresql".equals(dbType)) {
            return "\"" + column + "\"";
        }
        return "`" + column + "`";
    }
}
