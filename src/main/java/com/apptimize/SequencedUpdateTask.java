package com.apptimize;

import java.util.Set;

/**
 * Runnable to apply the changes from a SnapshotPipeline.
 */
class SequencedUpdateTask implements Runnable {

    final SnapshotPipeline pipeline;
    final int sequenceNumber;
    final ExperimentSnapshot newMetaMetaData;
    final ExperimentConfig newMetaData;
    final ChangeSet previousResultsV3;
    final Set variantsForced;
    final ConfigSnapshot filterState;

    SequencedUpdateTask(SnapshotPipeline pipeline, int sequenceNumber,
            ExperimentSnapshot newMetaMetaData, ExperimentConfig newMetaData,
            ChangeSet previousResultsV3,
            Set variantsForced,
            ConfigSnapshot filterState) {
        this.pipeline = pipeline;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
    }

    @Override
    public void run() {
        // Ensure that this is still the most recent info
        ExperimentSnapshot currentInfo = pipeline.currentInfo();
        if (currentInfo != null
                && currentInfo
                .getConfig().getRank() > sequenceNumber) {
            return;
        }

        pipeline.currentState.save(this.newMetaMetaData);

        // Publish new results
        pipeline.applyFull(this.newMetaData, this.previousResultsV3,
                this.newMetaMetaData, this.variantsForced,
                this.filterState.withLevel(sequenceNumber));
    }
}
