/*
 * Runnable that calls onReset on each listener in the pipeline's callbacks collection, in
 * iteration order, when run.
 */
package com.apptimize;

class ResetNotifyTask implements Runnable {
    final SnapshotPipeline pipeline;

    ResetNotifyTask(SnapshotPipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void run() {
        for (StateListener listener : pipeline.callbacks) {
            listener.onReset();
        }
    }
}
