/*
 * Static helpers for thread pools and guarded calls. They build fixed-size pools, run tasks that
 * log a RuntimeException instead of throwing it, and wrap a callable so that any Exception returns
 * a fallback.
 */
package com.apptimize;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TaskUtils {
    static int flag;

    static ThreadPoolExecutor createThreadPool(String name, Integer size, RejectedExecutionHandler handler) {
        // A null size gives one thread per available processor, for example 8 on an eight-core
        // device.
        int threads = size != null ? size : Runtime.getRuntime().availableProcessors();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past threads and extra tasks wait.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), handler);
        // Idle threads, core ones included, end after 30 seconds, so an idle pool holds no
        // threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.error(tag, task.getClass().getSimpleName(), e);
        }
    }

    static void post(Executor executor, Runnable task) {
        executor.execute(task);
    }

    static Object callSafely(String tag, Object fallback, Callable<?> call) {
        try {
            return call.call();
        } catch (Exception e) {
            // Logs under the callable's class name and returns fallback, which may be null.
            Log.error(tag, call.getClass().getSimpleName(), e);
            return fallback;
        }
    }
}
