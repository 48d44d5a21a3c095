/*
 * Holds executors shared by the whole process and created when the class first loads: a
 * single-thread scheduler, a single-thread executor, and a worker pool built by
 * TaskUtils.createThreadPool with this class's simple name as its tag and a new PoolHandler.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {
    public static final String tag = ThreadPools.class.getSimpleName();

    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    public static final ThreadPoolExecutor workerPool = TaskUtils.createThreadPool(tag, null, new PoolHandler());
}
