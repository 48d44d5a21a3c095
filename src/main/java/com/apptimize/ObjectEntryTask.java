/*
 * Runs once a tracked object has a root view. It applies the object's bindings through the
 * manager, then attaches the tracker's listeners to that view.
 */
package com.apptimize;

import android.view.View;

// A visible object got its view: apply its bindings and track it
class ObjectEntryTask implements Runnable {
    final ScreenTracker tracker;
    final Object key;
    final View root;
    final Integer position;

    ObjectEntryTask(ScreenTracker tracker, Object key, View root, Integer position) {
        this.tracker = tracker;
        this.key = key;
        this.root = root;
        this.position = position;
    }

    @Override
    public void run() {
        // Unless visibilityByObject holds TRUE for the key, the task stops here. Both a missing
        // entry and a false entry skip the bindings and the listeners.
        if (!Boolean.TRUE.equals(tracker.visibilityByObject.get(key))) {
            return;
        }
        tracker.manager.applyBindings(tracker.getObjectBindings(key, position));
        tracker.attachListeners(tracker.getObjectEntry(key, root, position), root);
    }
}
