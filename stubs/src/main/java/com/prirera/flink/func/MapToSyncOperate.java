package com.prirera.flink.func;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.flink.entity.cdc.ColumnStruct;
import com.prirera.flink.entity.config.FieldMapping;
import com.prirera.flink.entity.config.SyncConfig;
import com.prirera.flink.entity.config.SyncSetting;
import org.apache.flink.api.common.functions.RichFlatMapFunction;
import org.apache.flink.util.Collector;

/**
 * Replacement of the maker's library class com.prirera.flink.func.MapToSyncOperate: only the members this service
 * calls.
 * <p>
 * Turns one Debezium JSON change of the source table (op r, c, u or d; records without op, such as schema changes,
 * are skipped) into the write of the mapped target row: mapped columns get the source values, the system columns of
 * the SyncSetting get the start time (insert), the last modify time, the sync status (1 insert, 2 update, 3 delete)
 * and the delete flag. A delete becomes a soft delete when the setting names a delete-flag column. Update and delete
 * find the row by the target primary-key columns (all mapped columns when there is none).
 * Temporal values, which Debezium sends as epoch numbers or ISO text, become "yyyy-MM-dd HH:mm:ss.SSS" style text
 * after the source column type; binary values (Base64) become bytes.
 */
public class MapToSyncOperate extends RichFlatMapFunction<String, SyncOperate> {

    private static final long serialVersionUID = 1L;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final Integer STATUS_INSERT = 1;

    private static final Integer STATUS_UPDATE = 2;

    private static final Integer STATUS_DELETE = 3;

    private final SyncConfig syncConfig;

    /** source column name (lower case) -> column */
    private transient Map<String, ColumnStruct> sourceColumns;

    public MapToSyncOperate(SyncConfig syncConfig) {
        this.syncConfig = syncConfig;
    }

    @Override
    public void flatMap(String value, Collector<SyncOperate> out) {
        JSONObject change = JSON.parseObject(value);
        String op = change.getString("op");
        if (op == null) {
            return;
        }
        JSONObject before = change.getJSONObject("before");
        JSONObject after = change.getJSONObject("after");
        JSONObject source = change.getJSONObject("source");
        String snapshotMark = source == null ? null : source.getString("snapshot");

        SyncOperate operate = new SyncOperate();
        operate.setSnapshot("r".equals(op));
        // the MySQL source reads its snapshot in chunks and gives no reliable last mark
        operate.setLastSnapshot("last".equals(snapshotMark) && !"mysql".equals(syncConfig.getSourceConnection().getType()));

        String now = LocalDateTime.now().format(DATE_TIME);
        SyncSetting setting = syncConfig.getSetting();
        List<FieldMapping> fieldMappings = syncConfig.getMapping().getFieldMappings();
        switch (op) {
            case "r":
            case "c":
                operate.setOp(SyncOperate.INSERT);
                putMappedValues(operate.getValues(), fieldMappings, after);
                putSystemValue(operate.getValues(), fieldMappings, setting.getStartTime(), now);
                putSystemValue(operate.getValues(), fieldMappings, setting.getLastModifyTime(), now);
                putSystemValue(operate.getValues(), fieldMappings, setting.getSyncStatus(), STATUS_INSERT);
                putSystemValue(operate.getValues(), fieldMappings, setting.getIsDelete(), 0);
                break;
            case "u":
                operate.setOp(SyncOperate.UPDATE);
                putMappedValues(operate.getValues(), fieldMappings, after);
                putSystemValue(operate.getValues(), fieldMappings, setting.getLastModifyTime(), now);
                putSystemValue(operate.getValues(), fieldMappings, setting.getSyncStatus(), STATUS_UPDATE);
                putSystemValue(operate.getValues(), fieldMappings, setting.getIsDelete(), 0);
                putKeys(operate.getKeys(), fieldMappings, before != null ? before : after);
                break;
            case "d":
                operate.setOp(SyncOperate.DELETE);
                if (setting.getIsDelete() != null) {
                    putSystemValue(operate.getValues(), fieldMappings, setting.getIsDelete(), 1);
                    putSystemValue(operate.getValues(), fieldMappings, setting.getLastModifyTime(), now);
                    putSystemValue(operate.getValues(), fieldMappings, setting.getSyncStatus(), STATUS_DELETE);
                }
                putKeys(operate.getKeys(), fieldMappings, before);
                break;
            default:
                return;
        }
        out.collect(operate);
    }

    private void putMappedValues(Map<String, Object> values, List<FieldMapping> fieldMappings, JSONObject row) {
        for (FieldMapping fieldMapping : fieldMappings) {
            if (fieldMapping.getSource() != null && fieldMapping.getTarget() != null) {
                values.put(fieldMapping.getTarget(), sourceValue(row, fieldMapping.getSource()));
            }
        }
    }

    /**
     * A system column is written only when the mapping lists it as a target without source.
     */
    private void putSystemValue(Map<String, Object> values, List<FieldMapping> fieldMappings, String column, Object value) {
        if (column == null) {
            return;
        }
        for (FieldMapping fieldMapping : fieldMappings) {
            if (fieldMapping.getSource() == null && column.equalsIgnoreCase(fieldMapping.getTarget())) {
                values.put(fieldMapping.getTarget(), value);
                return;
            }
        }
    }

    private void putKeys(Map<String, Object> keys, List<FieldMapping> fieldMappings, JSONObject row) {
        for (FieldMapping fieldMapping : fieldMappings) {
            if (fieldMapping.isTargetPrimaryKey() && fieldMapping.getSource() != null) {
                keys.put(fieldMapping.getTarget(), sourceValue(row, fieldMapping.getSource()));
            }
        }
        if (keys.isEmpty()) {
            putMappedValues(keys, fieldMappings, row);
        }
    }

    private Object sourceValue(JSONObject row, String column) {
        if (row == null) {
            return null;
        }
        Object value = row.get(column);
        if (value == null) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(column)) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return convert(value, getSourceColumns().get(column.toLowerCase(Locale.ROOT)));
    }

    private Map<String, ColumnStruct> getSourceColumns() {
        if (sourceColumns == null) {
            sourceColumns = new HashMap<>();
            List<ColumnStruct> columns = syncConfig.getMapping().getSource().getColumns();
            if (columns != null) {
                for (ColumnStruct column : columns) {
                    if (column.getName() != null && column.getTypeName() != null) {
                        sourceColumns.put(column.getName().toLowerCase(Locale.ROOT), column);
                    }
                }
            }
        }
        return sourceColumns;
    }

    private Object convert(Object value, ColumnStruct column) {
        if (value == null || column == null) {
            return value;
        }
        String type = column.getTypeName().toLowerCase(Locale.ROOT);
        switch (type) {
            case "date":
                return value instanceof Number ? LocalDate.ofEpochDay(((Number) value).longValue()).toString() : value;
            case "datetime":
            case "datetime2":
            case "smalldatetime":
            case "timestamp":
            case "timestamp without time zone":
                return value instanceof Number ? epochToText(((Number) value).longValue()) : zonedToText(value);
            case "timestamptz":
            case "timestamp with time zone":
            case "datetimeoffset":
                return zonedToText(value);
            case "time":
            case "time without time zone":
                return value instanceof Number ? timeToText(((Number) value).longValue(), column.getLength()) : value;
            case "binary":
            case "varbinary":
            case "image":
            case "tinyblob":
            case "blob":
            case "mediumblob":
            case "longblob":
            case "bytea":
                return value instanceof String ? Base64.getDecoder().decode((String) value) : value;
            default:
                return value;
        }
    }

    /**
     * Debezium sends a local date-time as an epoch count in UTC; millis, micros or nanos after its precision.
     */
    private String epochToText(long epoch) {
        long abs = Math.abs(epoch);
        Instant instant;
        if (abs >= 100_000_000_000_000_000L) {
            instant = Instant.ofEpochSecond(Math.floorDiv(epoch, 1_000_000_000L), Math.floorMod(epoch, 1_000_000_000L));
        } else if (abs >= 100_000_000_000_000L) {
            instant = Instant.ofEpochSecond(Math.floorDiv(epoch, 1_000_000L), Math.floorMod(epoch, 1_000_000L) * 1000L);
        } else {
            instant = Instant.ofEpochMilli(epoch);
        }
        return LocalDateTime.ofInstant(instant, ZoneOffset.UTC).format(DATE_TIME);
    }

    /**
     * An instant as ISO text ("2024-01-02T03:04:05Z") becomes the local date-time of this JVM.
     */
    private Object zonedToText(Object value) {
        if (!(value instanceof String) || ((String) value).indexOf('T') < 0) {
            return value;
        }
        try {
            return OffsetDateTime.parse((String) value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(DATE_TIME);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Micros of the day (MySQL, PostgreSQL); SQL Server sends millis up to time(3), micros up to time(6), else nanos.
     */
    private String timeToText(long value, Integer precision) {
        long nanos;
        if ("sqlserver".equals(syncConfig.getSourceConnection().getType())) {
            if (precision != null && precision <= 3) {
                nanos = value * 1_000_000L;
            } else if (precision != null && precision <= 6) {
                nanos = value * 1000L;
            } else {
                nanos = value;
            }
        } else {
            nanos = value * 1000L;
        }
        return LocalTime.ofNanoOfDay(Math.floorMod(nanos, 86_400_000_000_000L)).toString();
    }
}
