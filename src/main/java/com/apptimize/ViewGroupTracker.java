/*
 * Tracks a recycling container's children through trackAdapterView, skipping the shouldTrack check
 * that ViewTracker uses.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

// Tracks a recycling container: its children are targets indexed by their place
class ViewGroupTracker extends ViewTracker {
    private final ViewTrackerManager manager;

    ViewGroupTracker(ViewGroup view, TrackableHolder owner, Integer index, ViewTrackerManager manager) {
        super(view, owner, index, manager);
        this.manager = manager;
    }

    @Override
    protected List<Trackable> findChildren() {
        List<Trackable> items = new ArrayList<Trackable>();
        ViewGroup view = (ViewGroup) getViewRef().get();
        // A container that has been collected yields no children.
        if (view != null) {
            for (int i = 0; i < view.getChildCount(); i++) {
                // The index is the child's current position in the container.
                items.add(manager.trackAdapterView(view.getChildAt(i), this, i));
            }
        }
        return items;
    }
}
