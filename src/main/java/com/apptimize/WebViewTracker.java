package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Tracks a web view; its content is not a view tree
class WebViewTracker extends ViewTracker {
    WebViewTracker(View view, TrackableHolder owner, Integer index, ViewTrackerManager manager) {
        super(view, owner, index, manager);
    }

    @Override
    protected List<Trackable> findChildren() {
        return new ArrayList<Trackable>();
    }
}
