package com.apptimize;

import android.view.View;

import java.util.Collections;

// Applies all overrides once the view's new state is known
class ApplyBindingsTask implements Runnable {
    final ViewTracker tracker;

    ApplyBindingsTask(ViewTracker tracker, View view) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        ViewTracker.applyBindings(tracker, Collections.<BindingKey>emptySet());
    }
}
