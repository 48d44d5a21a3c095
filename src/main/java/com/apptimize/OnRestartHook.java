/*
 * Hook callback that, when the hooked method runs, passes the uncast receiver to the tracker's
 * notifyViewAttached.
 */
package com.apptimize;

import java.lang.reflect.Method;

class OnRestartHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnRestartHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyViewAttached(self);
    }
}
