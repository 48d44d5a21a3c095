/*
 * A Runnable whose only work is to call refresh on the given tracker's monitor.
 */
package com.apptimize;

class ActivityStopTask implements Runnable {
    final ScreenTracker tracker;

    ActivityStopTask(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.monitor.refresh();
    }
}
