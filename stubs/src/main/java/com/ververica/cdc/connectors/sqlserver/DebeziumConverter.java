package com.ververica.cdc.connectors.sqlserver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;
import org.apache.kafka.connect.data.SchemaBuilder;

/**
 * Replacement of the maker's library class com.ververica.cdc.connectors.sqlserver.DebeziumConverter (the maker's
 * fork of flink-cdc), the Debezium custom converter FlinkApi names for every source type ("converters" property).
 * <p>
 * Date and time columns come out as text in the local time of this JVM ("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss.SSS",
 * "HH:mm:ss"), whatever Java type the connector read them as (JDBC snapshot or change stream), so that the job's
 * MapToSyncOperate can write them to any target as they are. Other columns keep Debezium's own conversion.
 */
public class DebeziumConverter implements CustomConverter<SchemaBuilder, RelationalColumn> {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final Set<String> DATE_TYPES = new HashSet<>(Arrays.asList("date"));

    private static final Set<String> TIME_TYPES = new HashSet<>(Arrays.asList("time", "time without time zone"));

    private static final Set<String> DATE_TIME_TYPES = new HashSet<>(Arrays.asList("datetime", "datetime2",
            "smalldatetime", "timestamp", "timestamp without time zone", "timestamptz", "timestamp with time zone",
            "datetimeoffset"));

    @Override
    public void configure(Properties props) {
    }

    @Override
    public void converterFor(RelationalColumn column, ConverterRegistration<SchemaBuilder> registration) {
        String type = column.typeName() == null ? "" : column.typeName().toLowerCase(Locale.ROOT);
        if (DATE_TYPES.contains(type)) {
            registration.register(SchemaBuilder.string().optional(), value -> toText(value, DATE));
        } else if (TIME_TYPES.contains(type)) {
            registration.register(SchemaBuilder.string().optional(), value -> toText(value, TIME));
        } else if (DATE_TIME_TYPES.contains(type)) {
            registration.register(SchemaBuilder.string().optional(), value -> toText(value, DATE_TIME));
        }
    }

    private static String toText(Object value, DateTimeFormatter format) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) value).toLocalDateTime().format(format);
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate().format(format);
        }
        if (value instanceof java.sql.Time) {
            return ((java.sql.Time) value).toLocalTime().format(format);
        }
        if (value instanceof java.util.Date) {
            return LocalDateTime.ofInstant(((java.util.Date) value).toInstant(), ZoneId.systemDefault()).format(format);
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).format(format);
        }
        if (value instanceof LocalDate) {
            return format == DATE ? ((LocalDate) value).format(format) : ((LocalDate) value).atStartOfDay().format(format);
        }
        if (value instanceof LocalTime) {
            return ((LocalTime) value).format(TIME);
        }
        if (value instanceof Duration) {
            return LocalTime.ofNanoOfDay(((Duration) value).toNanos() % 86_400_000_000_000L).format(TIME);
        }
        if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(format);
        }
        if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(format);
        }
        if (value instanceof Instant) {
            return LocalDateTime.ofInstant((Instant) value, ZoneId.systemDefault()).format(format);
        }
        if (value instanceof String && ((String) value).indexOf('T') > 0) {
            try {
                return OffsetDateTime.parse((String) value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(format);
            } catch (Exception e) {
                return (String) value;
            }
        }
        return value.toString();
    }
}
