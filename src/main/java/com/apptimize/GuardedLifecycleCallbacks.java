/*
 * Wraps another lifecycle callback and forwards disposed, paused and resumed events to it only
 * while the guard is null or reports not initialized. After forwarding, it calls the static flush
 * method if the guard now reports initialized, which covers a delegate that completed
 * initialization during the call.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleCallbacks implements AppLifecycleCallbacks {

    private final DeviceStateStore guard;
    private final AppLifecycleCallbacks delegate;

    public GuardedLifecycleCallbacks(DeviceStateStore guard, AppLifecycleCallbacks delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onDisposed() {
        // A null guard never blocks forwarding and never causes a flush.
        if (guard != null)
            if (guard.isInitialized()) {
                return;
            }
        delegate.onDisposed();
        if (guard != null && guard.isInitialized()) {
            Apptimize.flush();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (guard != null)
            if (guard.isInitialized()) {
                return;
            }
        delegate.onActivityPaused(activity);
        if (guard != null && guard.isInitialized()) {
            Apptimize.flush();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (guard != null)
            if (guard.isInitialized()) {
                return;
            }
        delegate.onActivityResumed(activity);
        if (guard != null && guard.isInitialized()) {
            Apptimize.flush();
        }
    }
}
