/*
 * Holds two executors that are built once when the class loads and shared by the whole process: a
 * pool for concurrent work and a single-thread pool that runs tasks one at a time in submission
 * order.
 */
package com.prirera.data.resource.service.datasync.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 数据同步线程池工具类
 **/
public class DataSyncThreadPool {
    /**
     * 核心线程数量
     */
    private static final int CORE_POOL_SIZE = 4;

    /**
     * 最大线程数量
     */
    private static final int MAX_POOL_SIZE = 8;

    /**
     * 空闲线程存活时间（秒）
     */
    private static final int KEEP_ALIVE = 30;

    /**
     * 并发线程池
     */
    private static final ExecutorService THREAD_POOL = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * 单线程线程池
     */
    private static final ExecutorService SINGLE_THREAD_POOL = new ThreadPoolExecutor(
            1,
            1,
            KEEP_ALIVE,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * Callers share this one pool. Because its queue has no capacity limit, a task submitted while
     * four threads are busy waits in the queue, and ThreadPoolExecutor only adds threads past the
     * core size when the queue is full.
     */
    public static ExecutorService concurrent() {
        return THREAD_POOL;
    }

    /**
     * With one worker and a FIFO queue, tasks submitted here never overlap.
     */
    public static ExecutorService sequence() {
        return SINGLE_THREAD_POOL;
    }
}
