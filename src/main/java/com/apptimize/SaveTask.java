/*
 * Runnable that calls the manager's saveWithTimestamp when run, so saving can be queued.
 */
package com.apptimize;

class SaveTask implements Runnable {
    final ExperimentManager manager;

    SaveTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.saveWithTimestamp();
    }
}
