/*
 * Hook callback that passes the receiver and the first argument, cast to Activity, to
 * notifyViewCreated. The hooked method must therefore take an Activity first.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class OnViewCreateHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnViewCreateHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyViewCreated(self, (Activity) args[0]);
    }
}
