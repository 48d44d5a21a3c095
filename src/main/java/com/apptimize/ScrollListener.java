/*
 * Scroll listener that asks its ScreenTracker to schedule a flush on each scroll change of the
 * observed view tree.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ScreenTracker tracker;

    ScrollListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.scheduleFlush();
    }
}
