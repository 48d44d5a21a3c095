package com.apptimize;

// Finishes a targeting pass: a new result takes its metric changes, a reset resends everything; then the listeners hear of it
class CoordinatorListener implements StateListener {
    final ExperimentManager manager;

    CoordinatorListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onUpdate(ChangeSet changes) {
        manager.updateState(false, changes);
        new RefreshCallback(manager).tell();
    }

    @Override
    public void onReset() {
        manager.updateState(true, manager.metrics.getChanges());
        new RefreshCallback(manager).tell();
    }
}
