/*
 * Forwards every global layout pass of a view tree to the ScreenTracker as a request to schedule a
 * flush.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ScreenTracker tracker;

    LayoutListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        this.tracker.scheduleFlush();
    }
}
