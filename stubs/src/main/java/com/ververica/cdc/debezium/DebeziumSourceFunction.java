/*
 * Runs a Debezium embedded engine as a Flink source, keeping offsets and schema history in union
 * operator state as the flink-cdc class of this name does, but it registers none of that class's
 * fetch-lag, emit-lag or idle-time metrics.
 */
package com.ververica.cdc.debezium;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.ververica.cdc.debezium.internal.DebeziumChangeConsumer;
import com.ververica.cdc.debezium.internal.DebeziumChangeFetcher;
import com.ververica.cdc.debezium.internal.DebeziumOffset;
import com.ververica.cdc.debezium.internal.DebeziumOffsetSerializer;
import com.ververica.cdc.debezium.internal.FlinkDatabaseSchemaHistory;
import com.ververica.cdc.debezium.internal.FlinkOffsetBackingStore;
import com.ververica.cdc.debezium.internal.Handover;
import com.ververica.cdc.debezium.internal.SchemaRecord;
import com.ververica.cdc.debezium.utils.DatabaseHistoryUtil;
import io.debezium.document.DocumentReader;
import io.debezium.document.DocumentWriter;
import io.debezium.embedded.Connect;
import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.spi.OffsetCommitPolicy;
import io.debezium.heartbeat.Heartbeat;
import org.apache.flink.api.common.state.CheckpointListener;
import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeinfo.BasicTypeInfo;
import org.apache.flink.api.common.typeinfo.PrimitiveArrayTypeInfo;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.source.RichSourceFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement of the maker's library class com.ververica.cdc.debezium.DebeziumSourceFunction (the maker's fork of
 * flink-cdc): only the members this service calls, with the constructor the served SqlServerSource and
 * PostgreSQLSource builders call.
 * <p>
 * The fork makes the connection check public: validate() runs the connector's Validator before the job is submitted.
 * The source runs a Debezium embedded engine over the served library's internals: the engine hands its batches to
 * DebeziumChangeConsumer, which passes them through a Handover to DebeziumChangeFetcher, which emits the
 * deserialized records. Offsets and schema history go into the operator state, so a job restored from a savepoint
 * goes on where it stopped.
 */
public class DebeziumSourceFunction<T> extends RichSourceFunction<T>
        implements CheckpointedFunction, CheckpointListener, ResultTypeQueryable<T> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(DebeziumSourceFunction.class);

    private static final int MAX_PENDING_CHECKPOINTS = 100;

    private final DebeziumDeserializationSchema<T> deserializer;

    private final Properties properties;

    private final DebeziumOffset specificOffset;

    private final Validator validator;

    /** checkpoint id -> serialized offset, committed to the database when that checkpoint completes */
    private final LinkedHashMap<Long, byte[]> pendingOffsets = new LinkedHashMap<>();

    private transient volatile String restoredOffset;

    private transient ListState<byte[]> offsetState;

    private transient ListState<String> historyState;

    private transient String engineName;

    private transient ExecutorService executor;

    private transient DebeziumEngine<?> engine;

    private transient Handover handover;

    private transient DebeziumChangeConsumer changeConsumer;

    private transient DebeziumChangeFetcher<T> fetcher;

    public DebeziumSourceFunction(DebeziumDeserializationSchema<T> deserializer, Properties properties,
                                  DebeziumOffset specificOffset, Validator validator) {
        this.deserializer = deserializer;
        this.properties = properties;
        this.specificOffset = specificOffset;
        this.validator = validator;
    }

    /**
     * Checks that the database meets the connector's needs (reachable, change capture on), throwing otherwise.
     */
    public void validate() {
        validator.validate();
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        validate();
        super.open(parameters);
        executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "debezium-engine"));
        handover = new Handover();
        changeConsumer = new DebeziumChangeConsumer(handover);
    }

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        offsetState = context.getOperatorStateStore().getUnionListState(
                new ListStateDescriptor<>("offset-states", PrimitiveArrayTypeInfo.BYTE_PRIMITIVE_ARRAY_TYPE_INFO));
        historyState = context.getOperatorStateStore().getUnionListState(
                new ListStateDescriptor<>("history-records-states", BasicTypeInfo.STRING_TYPE_INFO));
        if (context.isRestored()) {
            for (byte[] offset : offsetState.get()) {
                // When the restored state holds more than one offset, the last one read is kept
                // here. The flink-cdc class instead throws, since it supports a single task only.
                restoredOffset = new String(offset, StandardCharsets.UTF_8);
            }
            // first element: the engine name; then the schema history records
            List<SchemaRecord> records = new ArrayList<>();
            DocumentReader reader = DocumentReader.defaultReader();
            for (String entry : historyState.get()) {
                if (engineName == null) {
                    engineName = entry;
                } else {
                    records.add(new SchemaRecord(reader.read(entry)));
                }
            }
            if (engineName != null) {
                DatabaseHistoryUtil.registerHistory(engineName, records);
            }
        } else if (specificOffset != null) {
            restoredOffset = new String(DebeziumOffsetSerializer.INSTANCE.serialize(specificOffset), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // On a gently closed handover this returns without clearing or writing offsetState and
        // historyState, so the checkpoint keeps their earlier contents. The flink-cdc class throws
        // on any handover error here, which fails the checkpoint.
        if (handover.hasError()) {
            if (!Handover.ClosedException.isGentlyClosedException(handover.getError())) {
                throw new IllegalStateException("checkpoint on a failed source", handover.getError());
            }
            return;
        }
        offsetState.clear();
        byte[] offset = fetcher == null ? null : fetcher.snapshotCurrentState();
        if (offset == null && restoredOffset != null) {
            offset = restoredOffset.getBytes(StandardCharsets.UTF_8);
        }
        if (offset != null) {
            offsetState.add(offset);
            pendingOffsets.put(context.getCheckpointId(), offset);
            Iterator<Long> ids = pendingOffsets.keySet().iterator();
            while (pendingOffsets.size() > MAX_PENDING_CHECKPOINTS) {
                ids.next();
                ids.remove();
            }
        }
        historyState.clear();
        if (engineName != null) {
            historyState.add(engineName);
            DocumentWriter writer = DocumentWriter.defaultWriter();
            for (SchemaRecord record : DatabaseHistoryUtil.retrieveHistory(engineName)) {
                historyState.add(writer.write(record.toDocument()));
            }
        }
    }

    @Override
    public void run(SourceContext<T> sourceContext) throws Exception {
        properties.setProperty("name", "engine");
        properties.setProperty("offset.storage", FlinkOffsetBackingStore.class.getCanonicalName());
        if (restoredOffset != null) {
            properties.setProperty(FlinkOffsetBackingStore.OFFSET_STATE_VALUE, restoredOffset);
        }
        properties.setProperty("include.schema.changes", "false");
        // offsets are kept in Flink's state, not flushed by the engine
        properties.setProperty("offset.flush.interval.ms", String.valueOf(Long.MAX_VALUE));
        properties.setProperty("tombstones.on.delete", "false");
        if (engineName == null) {
            engineName = UUID.randomUUID().toString();
        }
        properties.setProperty(FlinkDatabaseSchemaHistory.DATABASE_HISTORY_INSTANCE_NAME, engineName);
        properties.setProperty("database.history", FlinkDatabaseSchemaHistory.class.getCanonicalName());
        String heartbeatPrefix = properties.getProperty(Heartbeat.HEARTBEAT_TOPICS_PREFIX.name(),
                Heartbeat.HEARTBEAT_TOPICS_PREFIX.defaultValueAsString());

        fetcher = new DebeziumChangeFetcher<>(sourceContext, deserializer, restoredOffset == null, heartbeatPrefix, handover);
        engine = DebeziumEngine.create(Connect.class)
                .using(properties)
                .notifying(changeConsumer)
                .using(OffsetCommitPolicy.always())
                .using((success, message, error) -> {
                    if (success) {
                        handover.close();
                    } else {
                        handover.reportError(error);
                    }
                })
                .build();
        executor.execute(engine);
        fetcher.runFetchLoop();
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) {
        byte[] offset = pendingOffsets.get(checkpointId);
        if (offset == null || fetcher == null) {
            return;
        }
        // drop this checkpoint's offset and the older ones
        Iterator<Long> ids = pendingOffsets.keySet().iterator();
        while (ids.hasNext() && ids.next() <= checkpointId) {
            ids.remove();
        }
        try {
            changeConsumer.commitOffset(DebeziumOffsetSerializer.INSTANCE.deserialize(offset));
        } catch (Exception e) {
            LOG.warn("committing the offset to the database failed", e);
        }
    }

    @Override
    public void cancel() {
        try {
            if (engine != null) {
                engine.close();
            }
        } catch (Exception e) {
            LOG.warn("closing the Debezium engine failed", e);
        } finally {
            if (executor != null) {
                executor.shutdownNow();
            }
            if (handover != null) {
                handover.close();
            }
        }
        if (fetcher != null) {
            fetcher.close();
        }
    }

    @Override
    public void close() throws Exception {
        cancel();
        if (executor != null) {
            // This waits at most 30 seconds for the engine thread to end, whereas the flink-cdc
            // class waits without a limit.
            executor.awaitTermination(30, TimeUnit.SECONDS);
        }
        super.close();
    }

    @Override
    public TypeInformation<T> getProducedType() {
        return deserializer.getProducedType();
    }
}
