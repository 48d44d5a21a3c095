/*
 * Runnable that calls ViewTracker.applyBindings with a skip set holding every key in
 * tracker.overrides except its own key. The set is copied from the overrides when run starts, so
 * overrides added after that are not in it.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

// Re-applies the override of one binding
class BindingTask implements Runnable {
    final ViewTracker tracker;
    final BindingKey key;

    BindingTask(ViewTracker tracker, BindingKey key, View view) {
        this.tracker = tracker;
        this.key = key;
    }

    @Override
    public void run() {
        // The copy keeps tracker.overrides itself unchanged. For example, overrides for keys A, B
        // and C with a task for B give the skip set {A, C}.
        Set<BindingKey> skip = new HashSet<BindingKey>(tracker.overrides.keySet());
        skip.remove(key);
        ViewTracker.applyBindings(tracker, skip);
    }
}
