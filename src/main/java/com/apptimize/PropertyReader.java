/*
 * Keeps the list of property bindings and hooks each binding's setter when the binding is added.
 * It reads a view's properties and looks up bindings by name. The list is copy-on-write, so
 * iteration is not disturbed by concurrent adds.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The registry of view property bindings
final class PropertyReader {
    private static final String TAG = PropertyReader.class.getSimpleName();
    private final List<BindingKey<?, ?, ?>> keys = new CopyOnWriteArrayList<BindingKey<?, ?, ?>>();
    private ViewTrackerManager manager;

    void register(ViewTrackerManager manager) {
        this.manager = manager;
    }

    void add(BindingKey<?, ?, ?> key) {
        keys.add(key);
        // register must come before add. Each added key's hook gets the manager as it is at that
        // moment, so keys added before register keep a null manager.
        key.hook.manager = manager;
        try {
            // A setter that cannot be found is logged and goes unhooked, but the key stays in the
            // list and is still read.
            HookRegistry.addHookWithParams(key.accessor.getMethod(), key.hook);
        } catch (NoSuchMethodException e) {
            Log.error(TAG, key.getName(), e);
        }
    }

    // the current values of the view's properties, under the keys ViewTracker reads
    JSONArray readProperties(View view) throws JSONException {
        JSONArray result = new JSONArray();
        for (BindingKey<?, ?, ?> key : keys) {
            if (key.appliesTo(view)) {
                try {
                    Object value = key.getValue(view);
                    JSONObject property = new JSONObject();
                    property.put(ViewTracker.STRINGS[2], key.getName());
                    // Text values are converted with toString and other values go in as read. A
                    // null value becomes JSONObject.NULL, so the entry is kept.
                    property.put(ViewTracker.STRINGS[3], value == null ? JSONObject.NULL : key.valueType == BindingValueType.TEXT ? value.toString() : value);
                    result.put(property);
                } catch (BindingAccessException e) {
                    Log.warn(TAG, key.getName(), e);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first key that has this name and applies to the view, or null when none does.
     */
    BindingKey<?, ?, ?> findBinding(View view, String name) {
        for (BindingKey<?, ?, ?> key : keys) {
            if (key.getName().equals(name) && key.appliesTo(view)) {
                return key;
            }
        }
        return null;
    }
}
