/*
 * store converts each event to a map and appends it; getEvents returns a copy taken under the
 * lock, so callers can iterate while others store.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The custom events recorded so far, for targeting
public class CustomEventSource {
    private final List<Map<String, Object>> events = new ArrayList<>();

    public synchronized void store(JSONObject event) throws JSONException {
        events.add(JsonMapper.toMap(event));
    }

    public synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<>(events);
    }
}
