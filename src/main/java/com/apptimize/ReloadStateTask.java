/*
 * Runs the pipeline's sendReset and then the callback, on the same thread. If sendReset throws,
 * the callback does not run.
 */
package com.apptimize;

class ReloadStateTask implements Runnable {
    final SnapshotPipeline pipeline;
    final Runnable callback;

    ReloadStateTask(SnapshotPipeline pipeline, Runnable callback) {
        this.pipeline = pipeline;
        this.callback = callback;
    }

    @Override
    public void run() {
        pipeline.sendReset();
        callback.run();
    }
}
