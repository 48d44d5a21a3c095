package com.apptimize;

import java.util.Set;

/**
 * Runnable to apply the changes from a SnapshotPipeline.
 */
class SequencedUpdateTask implements Runnable {

    final SnapshotPipeline pipeline;
    final int sequenceNumber;
    final MetaMetaData newMetaMetaData;
    final MetaData newMetaData;
    final ResultsHolder previousResultsV3;
    final Set variantsForced;
    final EventContext filterState;

    SequencedUpdateTask(SnapshotPipeline pipeline, int sequenceNumber,
            MetaMetaData newMetaMetaData, MetaData newMetaData,
            ResultsHolder previousResultsV3,
            Set variantsForced,
            EventContext filterState) {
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
        MetaMetaData currentInfo = pipeline.currentInfo();
        if (currentInfo != null
                && currentInfo
                .getSequenceInfo().getSequenceNumber() > sequenceNumber) {
            return;
        }

        pipeline.currentState.update(this.newMetaMetaData);

        // Publish new results
        pipeline.applyChange(this.newMetaData, this.previousResultsV3,
                this.newMetaMetaData, this.variantsForced,
                this.filterState.withLevel(sequenceNumber));
    }
}
