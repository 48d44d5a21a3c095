/*
 * Reacts to activity lifecycle events. It registers itself with the lifecycle source when built,
 * starts a server sync on the worker pool each time an activity resumes, and flushes pending data
 * when an activity stops. The other callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ExperimentApplier implements ActivityLifecycleListener {
    private final AppContext core;
    private final DeviceStateStore state;

    ExperimentApplier(ActivityLifecycleSource tracker, AppContext core, DeviceStateStore state) {
        this.core = core;
        this.state = state;
        tracker.addListener(this);
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onSaveState(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }

    @Override
    public void onResumed(Activity activity) {
        // The manager is read once into a local so that the lambda uses the same manager that
        // passed the null check, even if the static field changes later.
        final ApptimizeManager manager = Apptimize.testManager;
        // No sync happens before the manager exists or while the stored device state is disabled.
        if (manager != null && state.isEnabled()) {
            core.execute(ThreadPools.workerPool, () -> manager.getExperimentManager().syncWithServer());
        }
    }

    @Override
    public void onStopped(Activity activity) {
        Apptimize.flush();
    }
}
