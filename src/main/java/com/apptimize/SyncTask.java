/*
 * Runnable that calls syncWithServer on the manager held by its SyncRunnable.
 */
package com.apptimize;

class SyncTask implements Runnable {
    final SyncRunnable runnable;

    SyncTask(SyncRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.manager.syncWithServer();
    }
}
