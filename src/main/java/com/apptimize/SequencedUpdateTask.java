/*
 * Applies one pipeline update unless a newer one has already been applied. It compares the current
 * snapshot's rank with its own sequence number, saves its snapshot as the current state, and then
 * publishes the config, changes and forced variants.
 */
package com.apptimize;

import java.util.Set;

/**
 * Runnable to apply the changes from a SnapshotPipeline.
 */
class SequencedUpdateTask implements Runnable {

    final SnapshotPipeline pipeline;
    final int sequenceNumber;
    final ExperimentSnapshot newSnapshot;
    final ExperimentConfig newConfig;
    final ChangeSet changes;
    final Set variantsForced;
    final ConfigSnapshot filterState;

    SequencedUpdateTask(SnapshotPipeline pipeline, int sequenceNumber,
            ExperimentSnapshot newSnapshot, ExperimentConfig newConfig,
            ChangeSet changes,
            Set variantsForced,
            ConfigSnapshot filterState) {
        this.pipeline = pipeline;
        this.sequenceNumber = sequenceNumber;
        this.newSnapshot = newSnapshot;
        this.newConfig = newConfig;
        this.changes = changes;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
    }

    @Override
    public void run() {
        // Ensure that this is still the most recent info
        ExperimentSnapshot currentInfo = pipeline.currentInfo();
        // Equal ranks still proceed: with a current rank of 5, task 4 returns early while tasks 5
        // and 6 run. A null snapshot means nothing has been applied yet.
        if (currentInfo != null
                && currentInfo
                .getConfig().getRank() > sequenceNumber) {
            return;
        }

        // The snapshot is saved before applyFull runs, so state read during publishing already
        // reflects it.
        pipeline.currentState.save(this.newSnapshot);

        // Publish new results
        pipeline.applyFull(this.newConfig, this.changes,
                this.newSnapshot, this.variantsForced,
                this.filterState.withLevel(sequenceNumber));
    }
}
