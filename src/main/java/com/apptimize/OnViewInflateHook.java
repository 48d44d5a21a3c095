/*
 * Reports view updates to the tracker. onInvoked passes the hooked method's result as the view,
 * while invoke passes null.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// The inflated view is the hooked method's return value.
class OnViewInflateHook extends HookCallback {
    final ActivityLifecycleTracker tracker;

    OnViewInflateHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    void onInvoked(Method method, Object self, Object[] args, Object result) {
        tracker.notifyViewUpdated(self, (View) result);
    }

    /**
     * This variant has no return value to hand on, so the tracker is told of an update with a null
     * view.
     */
    @Override
    public void invoke(Method method, Object self, Object[] args) {
        tracker.notifyViewUpdated(self, null);
    }
}
