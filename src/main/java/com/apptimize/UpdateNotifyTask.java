/*
 * Runnable that hands one change set to every listener in the pipeline's callbacks, in iteration
 * order, on whatever thread runs it.
 */
package com.apptimize;

class UpdateNotifyTask implements Runnable {
    final SnapshotPipeline pipeline;
    final ChangeSet changes;

    UpdateNotifyTask(SnapshotPipeline pipeline, ChangeSet changes) {
        this.pipeline = pipeline;
        this.changes = changes;
    }

    @Override
    public void run() {
        for (StateListener listener : pipeline.callbacks) {
            listener.onUpdate(changes);
        }
    }
}
