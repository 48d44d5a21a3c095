/*
 * Runs a task repeatedly on a scheduled executor, with an interval that can be changed and a way
 * to run it right away. Each public method is synchronized and does nothing once the task is
 * stopped; otherwise it updates its settings and, if the task has started, cancels the pending
 * schedule and schedules it again. schedule picks the first delay from lastRun, so rescheduling
 * keeps the spacing from the previous run. stop is permanent, and start takes effect only once.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicTask {
    private final ScheduledExecutorService executor;
    private final Runnable task;

    private ScheduledFuture<?> future;

    /**
     * In milliseconds, and 0 until setInterval is called; scheduleWithFixedDelay rejects a
     * non-positive delay with IllegalArgumentException, so a positive interval must be set before
     * start.
     */
    private long interval;
    private boolean immediate;
    long lastRun;
    private boolean notStarted = true;
    private boolean stopped;

    /**
     * The task is wrapped in a PeriodicRunnable that holds this instance. A null initialLastRun
     * leaves lastRun at 0, so the first schedule has no delay.
     */
    PeriodicTask(ScheduledExecutorService executor, Runnable task, Long initialLastRun) {
        this.task = new PeriodicRunnable(this, task);
        this.executor = executor;
        if (initialLastRun != null) {
            this.lastRun = initialLastRun;
        }
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        cancelScheduled();
        stopped = true;
    }

    public synchronized void start() {
        if (stopped) {
            return;
        }
        if (!notStarted) {
            return;
        }
        cancelScheduled();
        schedule();
        notStarted = false;
    }

    /**
     * Before start, this only marks immediate, so the first schedule then uses a zero delay.
     */
    public synchronized void triggerNow() {
        if (stopped) {
            return;
        }
        immediate = true;
        if (notStarted) {
            return;
        }
        cancelScheduled();
        schedule();
    }

    /**
     * @param interval ms
     */
    public synchronized void setInterval(long interval) {
        if (stopped) {
            return;
        }
        this.interval = interval;
        if (notStarted) {
            return;
        }
        cancelScheduled();
        schedule();

    }

    private void cancelScheduled() {
        if (future != null) {
            // Passing false lets a run already in progress finish instead of interrupting it.
            future.cancel(false);
            future = null;
        }
    }

    private void schedule() {
        long initialDelay;
        if (immediate) {
            initialDelay = 0;
            immediate = false;
            // When TaskUtils.flag is non-zero, the immediate request falls through to the delay
            // computed from lastRun.
            if (TaskUtils.flag == 0) {
                future = executor.scheduleWithFixedDelay(task, initialDelay, interval, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // Example: with interval 60000 and the last run 20000 ms ago, the first delay is 40000. A
        // lastRun 100000 ms ago gives -40000, which is raised to 0. A lastRun in the future makes
        // the delay exceed interval, so it is capped at interval.
        long ago = System.currentTimeMillis() - lastRun;
        initialDelay = interval - ago;
        if (initialDelay < 0) {
            initialDelay = 0;
        }
        if (initialDelay > interval) {
            initialDelay = interval;
        }
        future = executor.scheduleWithFixedDelay(task, initialDelay, interval, TimeUnit.MILLISECONDS);
    }
}
