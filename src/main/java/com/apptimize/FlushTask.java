package com.apptimize;

// Re-tracks every entry against the current node set
class FlushTask implements Runnable {
    final ScreenTracker tracker;

    FlushTask(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        for (Owner owner : tracker.getAllEntries()) {
            owner.update(tracker.nodeSet);
        }
        tracker.monitor.notifyChanged();
    }
}
