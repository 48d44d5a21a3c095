/*
 * Built with the node set id from before the reload, so a change can be detected once the new set
 * is in place.
 */
package com.apptimize;

import java.util.List;

// Replaces the node set with the loaded records and re-tracks every entry
class ApplyConfigTask implements Runnable {
    final ScreenTracker tracker;
    final Integer previous;
    final List<ExperimentInfo> records;

    ApplyConfigTask(ScreenTracker tracker, Integer previous, List<ExperimentInfo> records) {
        this.tracker = tracker;
        this.previous = previous;
        this.records = records;
    }

    @Override
    public void run() {
        NodeSet nodeSet = NodeSet.empty();
        nodeSet.addRecords(records);
        tracker.nodeSet = nodeSet;
        for (Owner owner : tracker.getAllEntries()) {
            owner.update(nodeSet);
        }
        // The null-aware comparison notifies only when the id changed: null to null is no change,
        // while null to 5 or 5 to 7 is.
        if (previous == null ? nodeSet.getId() != null : !previous.equals(nodeSet.getId())) {
            tracker.monitor.notifyChanged();
        }
    }
}
