/*
 * Runnable that applies the change set to the manager with the resync flag and then runs the
 * follow-up callback. If applyState throws, the callback is skipped.
 */
package com.apptimize;

class StateResolvedCallback implements Runnable {
    final ExperimentManager manager;
    final boolean resync;
    final ChangeSet changes;
    final Runnable callback;

    StateResolvedCallback(ExperimentManager manager, boolean resync, ChangeSet changes, Runnable callback) {
        this.manager = manager;
        this.resync = resync;
        this.changes = changes;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.applyState(resync, changes);
        callback.run();
    }
}
