/*
 * Hook callback that, when the hooked method runs, passes the uncast receiver to the tracker's
 * notifyViewDestroyed.
 */
package com.apptimize;

import java.lang.reflect.Method;

class OnDetachHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnDetachHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyViewDestroyed(self);
    }
}
