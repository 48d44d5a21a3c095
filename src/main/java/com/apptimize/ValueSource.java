/*
 * Base for condition operands that read one key from a map that the subclass picks out of a config
 * snapshot. Each serializes as that key under a JSON name of its own.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValueSource {
    final String key;

    ValueSource(String key) {
        this.key = key;
    }

    abstract String jsonKey();

    abstract Map<String, ?> valuesOf(ConfigSnapshot snapshot);

    public Object getValue(ConfigSnapshot snapshot) {
        Map<String, ?> values = valuesOf(snapshot);
        // A missing map and a missing key both give null.
        return values == null ? null : values.get(key);
    }

    public void onValueMissing() {
        Logger.verbose(Condition.TAG, key);
    }

    public boolean isCaseSensitive(ConfigSnapshot snapshot) {
        // Comparisons are case-insensitive unless a subclass overrides this.
        return false;
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put(jsonKey(), key);
    }
}
