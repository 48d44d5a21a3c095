/*
 * Rejection handler that logs the rejected task's class name as a warning and does not throw.
 */
package com.apptimize;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class PoolHandler implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor pool) {
        Log.warn(ThreadPools.tag, task.getClass().getSimpleName());
    }
}
