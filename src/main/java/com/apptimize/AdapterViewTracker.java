/*
 * Only the children currently laid out are tracked, each at first visible position plus child
 * index; for example, a first visible position of 20 and child 3 gives 23. If the referenced view
 * is gone, findChildren returns an empty list.
 */
package com.apptimize;

import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

// Tracks an adapter view: its children are targets indexed by adapter position
class AdapterViewTracker extends ViewTracker {
    private final ViewTrackerManager manager;

    AdapterViewTracker(AdapterView view, TrackableHolder owner, Integer index, ViewTrackerManager manager) {
        super(view, owner, index, manager);
        this.manager = manager;
    }

    @Override
    protected List<Trackable> findChildren() {
        List<Trackable> items = new ArrayList<Trackable>();
        AdapterView view = (AdapterView) getViewRef().get();
        if (view != null) {
            for (int i = 0; i < view.getChildCount(); i++) {
                items.add(manager.trackAdapterView(view.getChildAt(i), this, view.getFirstVisiblePosition() + i));
            }
        }
        return items;
    }
}
