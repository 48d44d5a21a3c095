/*
 * Collects name-to-ID pairs in insertion order and copies them into a DefaultSettings object.
 * Calls to add chain, so a caller can add pairs and then call build.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

class EventNameIndex {
    private static final String TAG = EventNameIndex.class.getSimpleName();
    private final Map<String, Long> ids = new LinkedHashMap<String, Long>();

    private EventNameIndex() {
    }

    static EventNameIndex create() {
        return new EventNameIndex();
    }

    /**
     * A null name is dropped and the first ID for a name wins: add("a", 1) then add("a", 2) keeps
     * 1.
     */
    EventNameIndex add(String name, Long id) {
        if (name != null && !ids.containsKey(name)) {
            ids.put(name, id);
        }
        return this;
    }

    DefaultSettings build() {
        DefaultSettings values = new DefaultSettings();
        // A failed put stops the copy and is logged, and build still returns the settings filled
        // so far.
        try {
            for (Map.Entry<String, Long> entry : ids.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Log.warn(TAG, "Event name not indexed", e);
        }
        return values;
    }
}
