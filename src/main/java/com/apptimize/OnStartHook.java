/*
 * Hook callback that, when the hooked method runs, casts the receiver to Activity and passes it to
 * the tracker's notifyStarted.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class OnStartHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnStartHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyStarted((Activity) self);
    }
}
