/*
 * create builds the tracker with the context's class loader and registers it on the Application,
 * so activity lifecycle callbacks from then on arrive here. Each callback forwards to the matching
 * notify method of ActivityLifecycleTracker, except pause, which is dropped. Activities already
 * past a stage when create runs are not reported for that stage. registerActivity does nothing,
 * since the registered callbacks already report activities.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/** The lifecycle tracker used without the native hook engine: the Application's own callbacks. */
class ApplicationLifecycleTracker extends ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private ApplicationLifecycleTracker(Context context) {
        super(context.getClassLoader());
    }

    /**
     * The application context must be an Application, or the cast throws ClassCastException.
     */
    static ActivityLifecycleSource create(Context context) {
        ApplicationLifecycleTracker tracker = new ApplicationLifecycleTracker(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(tracker);
        return tracker;
    }

    @Override
    public void registerActivity(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        notifyCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        notifyStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        notifyResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        notifyStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        notifySaveState(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        notifyDestroyed(activity);
    }
}
