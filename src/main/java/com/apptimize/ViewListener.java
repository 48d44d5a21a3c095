package com.apptimize;

import android.view.View;

import java.util.Collections;

// Applies all overrides once the view's new state is known
class ViewListener implements Runnable {
    final ScrollTracker tracker;

    ViewListener(ScrollTracker tracker, View view) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        ScrollTracker.applyBindings(tracker, Collections.<BindingKey>emptySet());
    }
}
