/*
 * Hook callback that, when the hooked method runs, passes the uncast receiver to the tracker's
 * notifyViewDetached.
 */
package com.apptimize;

import java.lang.reflect.Method;

class OnPauseHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnPauseHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyViewDetached(self);
    }
}
