/*
 * Hook callback that, when the hooked method runs, casts the receiver to Activity and passes it to
 * the tracker's notifyCreated.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class OnCreateHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnCreateHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyCreated((Activity) self);
    }
}
