/*
 * Passes each lifecycle event of a view-owning object to the shared ScreenTracker. Creation
 * records visibility and an update posts an entry with a null third argument. Attaching applies
 * bindings, and both detaching and destruction release the object.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Tracks objects with their own views (fragment-like) while they are shown
class ViewTrackingListener implements ViewEventListener {
    final ScreenTracker tracker;

    ViewTrackingListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    public void onViewCreated(Object view, Activity activity) {
        tracker.recordVisibility(view, activity);
    }

    public void onViewUpdated(Object view, View rootView) {
        tracker.postObjectEntry(view, rootView, null);
    }

    public void onViewAttached(Object view) {
        tracker.applyObjectBindings(view);
    }

    public void onViewDetached(Object view) {
        tracker.releaseObject(view);
    }

    public void onViewDestroyed(Object view) {
        tracker.releaseObject(view);
    }
}
