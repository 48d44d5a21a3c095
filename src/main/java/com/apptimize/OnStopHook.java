/*
 * Hook callback that, when the hooked method runs, casts the receiver to Activity and passes it to
 * the tracker's notifyStopped.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class OnStopHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnStopHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyStopped((Activity) self);
    }
}
