package com.prirera.flink.func;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.streaming.api.functions.windowing.ProcessAllWindowFunction;
import org.apache.flink.streaming.api.windowing.windows.TimeWindow;
import org.apache.flink.util.Collector;

/**
 * Replacement of the maker's library class com.prirera.flink.func.ToBatchOperateFunc: only the members this service
 * calls. Gathers the writes of one window, in arrival order, into one batch for the sink; an empty window gives
 * nothing.
 */
public class ToBatchOperateFunc extends ProcessAllWindowFunction<SyncOperate, List<SyncOperate>, TimeWindow> {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(Context context, Iterable<SyncOperate> elements, Collector<List<SyncOperate>> out) {
        List<SyncOperate> batch = new ArrayList<>();
        for (SyncOperate element : elements) {
            batch.add(element);
        }
        if (!batch.isEmpty()) {
            out.collect(batch);
        }
    }
}
