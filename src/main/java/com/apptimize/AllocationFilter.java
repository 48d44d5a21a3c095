/*
 * Holds the variant id of the latest Experiment entry; an ExperimentItem resets it to null, and
 * other entries leave it unchanged.
 */
package com.apptimize;

class AllocationFilter extends EntryListener {
    private Long current;

    Long getCurrent() {
        return current;
    }

    @Override
    public void onEntry(EntryItem entry) {
        if (entry instanceof Experiment) {
            current = ((Experiment) entry).getVariantId();
        } else if (entry instanceof ExperimentItem) {
            current = null;
        }
    }
}
