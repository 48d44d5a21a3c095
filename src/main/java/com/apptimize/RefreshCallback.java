package com.apptimize;

class RefreshCallback implements Runnable {
    final ExperimentManager manager;

    RefreshCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : manager.experimentListeners) {
            listener.onFinished();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
