/*
 * Hook callback that, when the hooked method runs, casts the receiver to Activity and passes it to
 * the tracker's notifySaveState.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class OnSaveStateHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnSaveStateHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifySaveState((Activity) self);
    }
}
