/*
 * Removes a window's cached entry from the tracker, then refreshes the monitor so the change is
 * picked up.
 */
package com.apptimize;

class ViewRemovalTask implements Runnable {
    final ScreenTracker tracker;
    final ViewKey key;

    ViewRemovalTask(ScreenTracker tracker, ViewKey key) {
        this.tracker = tracker;
        this.key = key;
    }

    @Override
    public void run() {
        tracker.viewCache.remove(key);
        tracker.monitor.refresh();
    }
}
