package com.apptimize;

// Counts the holders of the pending config; the last one leaving lets the manager roll it back
class RegistrarCallback {
    final ExperimentManager manager;

    RegistrarCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    void onRegistered() {
        manager.incrementPending(1);
    }

    void onUnregistered() {
        manager.incrementPending(-1);
    }
}
