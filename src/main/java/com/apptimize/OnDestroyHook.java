/*
 * Hook callback that, when the hooked method runs, casts the receiver to Activity and passes it to
 * the tracker's notifyDestroyed.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class OnDestroyHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnDestroyHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyDestroyed((Activity) self);
    }
}
