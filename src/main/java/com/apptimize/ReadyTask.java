/*
 * Runnable that calls signalReady on the given EventSyncManager when run.
 */
package com.apptimize;

class ReadyTask implements Runnable {
    final EventSyncManager manager;

    ReadyTask(EventSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.signalReady();
    }
}
