package com.prirera.dcbase.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.AsyncExecuteUtil: only the members this service calls.
 * Runs a task on a shared pool of daemon threads; an exception of the task is logged.
 */
public class AsyncExecuteUtil {

    private static final Logger log = LoggerFactory.getLogger(AsyncExecuteUtil.class);

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "async-execute-" + THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public static void submit(Runnable task) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                log.error("异步任务执行失败", e);
            }
        });
    }
}
