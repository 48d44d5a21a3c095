/*
 * Maps lifecycle callbacks onto ScreenTracker. On start the tracker is told of the activity, and
 * only if it then tracks it are its bindings applied and listeners attached to its decor view.
 * Resume passes the activity to the tracker's monitor as a screen change; stop and destroy are
 * forwarded, and create and save-state are ignored.
 */
package com.apptimize;

import android.app.Activity;

// Tracks an activity while it is started and drops its bindings when it is destroyed
class ActivityEventListener implements ActivityLifecycleListener {
    final ScreenTracker tracker;

    ActivityEventListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    public void onCreated(Activity activity) {
    }

    public void onStarted(Activity activity) {
        tracker.notifyActivity(activity);
        if (tracker.isActivityTracked(activity)) {
            tracker.manager.applyBindings(tracker.getActivityBindings(activity));
            tracker.attachListeners(tracker.getActivityEntry(activity), activity.getWindow().getDecorView());
        }
    }

    public void onResumed(Activity activity) {
        tracker.monitor.handleScreenNameChanged(activity);
    }

    public void onSaveState(Activity activity) {
    }

    public void onStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }

    public void onDestroyed(Activity activity) {
        tracker.onActivityDestroyed(activity);
    }
}
