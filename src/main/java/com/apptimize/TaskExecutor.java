/*
 * Thin wrapper over an ExecutorService: execute fires off a task, and submit returns a Future to
 * wait on it or read its failure.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class TaskExecutor {
    private final ExecutorService executor;

    TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    void execute(Runnable task) {
        executor.execute(task);
    }

    Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
