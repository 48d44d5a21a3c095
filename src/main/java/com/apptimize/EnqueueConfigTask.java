/*
 * Stores a config, its old and new ETags and the explicit flag, and passes them unchanged to the
 * manager's enqueueConfig when run, so enqueueing can be scheduled as a task.
 */
package com.apptimize;

class EnqueueConfigTask implements Runnable {
    final ExperimentManager manager;
    final ExperimentConfig config;
    final String oldEtag;
    final String newEtag;
    final boolean explicitly;

    EnqueueConfigTask(ExperimentManager manager, ExperimentConfig config, String oldEtag, String newEtag, boolean explicitly) {
        this.manager = manager;
        this.config = config;
        this.oldEtag = oldEtag;
        this.newEtag = newEtag;
        this.explicitly = explicitly;
    }

    @Override
    public void run() {
        manager.enqueueConfig(config, oldEtag, newEtag, explicitly);
    }
}
