/*
 * Holds an immutable copy of a string-keyed map of config values. It answers key-presence and
 * lookup queries against that copy, and equality and hashing follow the map's contents.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeConfig {
    private final Map<String, Object> values;

    public ApptimizeConfig(Map<String, Object> values) {
        // The map is copied and then wrapped, so later changes to the caller's map are not seen
        // here, and no caller can change this one. A null argument throws NullPointerException
        // from the HashMap constructor.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public Object getValue(String key) {
        // Returns null both for a missing key and for a key stored with a null value; hasKey tells
        // the two apart.
        return values.get(key);
    }

    public Map<String, Object> getCommonAttributes() {
        // This is the unmodifiable map itself, so callers that try to change it get
        // UnsupportedOperationException.
        return values;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApptimizeConfig && values.equals(((ApptimizeConfig) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
