/*
 * Runs only while the dispatcher's current activity exists and is tracked.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// A window of the current activity was bound: apply its bindings and track it
class ViewEntryTask implements Runnable {
    final ScreenTracker tracker;
    final ViewKey key;
    final View root;

    ViewEntryTask(ScreenTracker tracker, ViewKey key, View root) {
        this.tracker = tracker;
        this.key = key;
        this.root = root;
    }

    @Override
    public void run() {
        Activity activity = tracker.taskDispatcher.getActivity();
        if (activity == null || !tracker.isActivityTracked(activity)) {
            return;
        }
        // The window's bindings are applied before listeners are attached to its entry.
        tracker.manager.applyBindings(tracker.getViewBindings(activity, key));
        tracker.attachListeners(tracker.getViewEntry(activity, key, root), root);
    }
}
