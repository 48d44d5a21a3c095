/*
 * Wraps a task so that the owning PeriodicTask's lastRun is stamped with wall-clock time just
 * before each run.
 */
package com.apptimize;

class PeriodicRunnable implements Runnable {
    final PeriodicTask owner;
    final Runnable task;

    PeriodicRunnable(PeriodicTask owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        owner.lastRun = System.currentTimeMillis();
        task.run();
    }
}
