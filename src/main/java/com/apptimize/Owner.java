/*
 * Represents the root of a tracked screen region and rebuilds its view tracking whenever a new
 * node set arrives. update matches the owner's path against the node set to get a state snapshot.
 * It then asks the manager for a tracker of the root view and refreshes that tracker's children.
 * Once the weakly held view is gone, update does nothing and the old snapshot and tracker stay.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The root of a tracked screen part: an activity, a window or another object with a root view
final class Owner implements TrackableHolder {
    private static final String TAG = Owner.class.getSimpleName();
    private final AttributeMap path;
    /**
     * Held weakly, so the owner does not keep the view hierarchy from being garbage collected.
     */
    private final WeakReference<View> root;
    private final ViewTrackerManager manager;
    private NodeSet nodeSet;
    /**
     * Starts empty, so getSnapshot returns a non-null value before the first update.
     */
    private NodeSet snapshot = NodeSet.empty();
    private Trackable tracker;

    private Owner(AttributeMap path, View root, NodeSet nodeSet, ViewTrackerManager manager) {
        this.path = path;
        this.root = new WeakReference<View>(root);
        this.nodeSet = nodeSet;
        this.manager = manager;
    }

    static Owner forActivity(Activity activity, NodeSet nodeSet, ViewTrackerManager manager) {
        // An activity owner's path uses the activity class, and it tracks the window's decor view.
        return new Owner(ViewPaths.create(null, activity.getClass(), null), activity.getWindow().getDecorView(), nodeSet, manager);
    }

    static Owner forView(ViewKey key, Activity activity, View root, NodeSet nodeSet, ViewTrackerManager manager) {
        // A view owner's path uses the target's class, with the activity class passed as the
        // second class.
        return new Owner(ViewPaths.create(null, key.getTarget().getClass(), activity.getClass()), root, nodeSet, manager);
    }

    static Owner forObject(Object object, View root, Integer position, NodeSet nodeSet, ViewTrackerManager manager) {
        // An object owner also passes the item position into the path.
        return new Owner(ViewPaths.createWithIndex(null, object.getClass(), null, position), root, nodeSet, manager);
    }

    // resolves the root's state from the node set, then tracks the root view and its children
    void update(NodeSet nodeSet) {
        // The node set is stored before the view check, so a later toJson retry uses the newest
        // set even if this call returns early.
        this.nodeSet = nodeSet;
        View view = root.get();
        if (view == null) {
            return;
        }
        // The state request carries an empty map of binding values.
        snapshot = nodeSet.match(path, new StateRequest(manager.getPropertyReader(), view, Collections.<BindingKey<?, ?, ?>, Object>emptyMap()));
        tracker = manager.trackView(view, this, null);
        tracker.updateChildren();
    }

    @Override
    public NodeSet getSnapshot() {
        return snapshot;
    }

    @Override
    public List<AttributeMap> getPaths() {
        List<AttributeMap> paths = new ArrayList<AttributeMap>();
        paths.add(path);
        return paths;
    }

    List<AttributeMap> getSources() {
        return getPaths();
    }

    @Override
    public JSONObject toJson() {
        // With no tracker yet, toJson first runs one update. If the view is already gone, the
        // tracker stays null and an empty object is returned.
        if (tracker == null) {
            update(nodeSet);
        }
        try {
            return tracker == null ? new JSONObject() : tracker.toJson();
        } catch (JSONException e) {
            // A JSON failure is logged with the owner's path and turned into an empty object
            // instead of being thrown.
            Logger.warn(TAG, path.toJson().toString(), e);
            return new JSONObject();
        }
    }
}
