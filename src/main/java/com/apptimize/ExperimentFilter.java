/*
 * Remembers the most recent ExperimentItem it was given and ignores other entries; getUserId reads
 * from the visitor field, which must be set first.
 */
package com.apptimize;

class ExperimentFilter extends EntryListener {
    SnapshotVisitor visitor;
    private ExperimentItem current;

    ExperimentItem getCurrent() {
        return current;
    }

    String getUserId() {
        return visitor.userId;
    }

    @Override
    public void onEntry(EntryItem entry) {
        if (entry instanceof ExperimentItem) {
            current = (ExperimentItem) entry;
        }
    }
}
