/*
 * Defers one snapshot application: run passes the stored config, changes, info, applied ids and
 * cache to the pipeline's applyIfNewer and then runs the callback. The callback runs whenever
 * applyIfNewer returns normally, whatever it decided; if applyIfNewer throws, the callback is
 * skipped.
 */
package com.apptimize;

import java.util.Set;

class ApplyFullTask implements Runnable {
    final SnapshotPipeline pipeline;
    final ExperimentBase config;
    final ChangeSet changes;
    final ExperimentSnapshot info;
    final Set<Long> appliedList;
    final ConfigSnapshot cache;
    final Runnable callback;

    ApplyFullTask(SnapshotPipeline pipeline, ExperimentBase config, ChangeSet changes, ExperimentSnapshot info,
                  Set<Long> appliedList, ConfigSnapshot cache, Runnable callback) {
        this.pipeline = pipeline;
        this.config = config;
        this.changes = changes;
        this.info = info;
        this.appliedList = appliedList;
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    public void run() {
        pipeline.applyIfNewer(config, changes, info, appliedList, cache);
        callback.run();
    }
}
