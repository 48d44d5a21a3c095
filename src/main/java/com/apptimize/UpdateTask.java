/*
 * Runnable that always flushes the screen tracker first and, only when forced, then has its
 * monitor refresh.
 */
package com.apptimize;

class UpdateTask implements Runnable {
    final ScreenTracker tracker;
    final boolean force;

    UpdateTask(ScreenTracker tracker, boolean force) {
        this.tracker = tracker;
        this.force = force;
    }

    @Override
    public void run() {
        new FlushTask(tracker).run();
        if (force) {
            tracker.monitor.refresh();
        }
    }
}
