/*
 * Notifies the experiment listeners and then the processed-experiments listeners, but only when
 * the manager has no current session.
 */
package com.apptimize;

class RefreshCallback implements Runnable {
    final ExperimentManager manager;

    RefreshCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    // A pass over a stored session tells the listeners through CoordinatorListener
    @Override
    public void run() {
        if (manager.getCurrentSession() == null) {
            tell();
        }
    }

    void tell() {
        // ExperimentListener instances are told first, then the OnExperimentsProcessedListener
        // ones, each in iteration order.
        for (ExperimentListener listener : manager.experimentListeners) {
            listener.onFinished();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
