package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PropertyMap {

    private static String prefixKey(AttributeScope scope, String key) {
        return scope.getPrefix() + key;
    }

    PropertyMap() {
        this.entries = Collections.emptyMap();
    }

    private PropertyMap(Map<String, Object> value) {
        this.entries = Collections.unmodifiableMap(new HashMap<>(value));
    }

    static PropertyMap fromJson(JSONObject attrsJson) {
        Map<String, Object> map = JsonMapper.toMap(attrsJson);
        return new PropertyMap(map);
    }

    static PropertyMap fromPrefixedJson(JSONObject attrsJson) {
        Map<String, Object> values = JsonMapper.toMap(attrsJson);
        Map<String, Object> prefixed = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            prefixed.put(prefixKey(AttributeScope.CUSTOM, entry.getKey()), entry.getValue());
        }
        return new PropertyMap(prefixed);
    }

    synchronized JSONObject toJson() {
        return new JSONObject(entries);
    }

    /**
     * Adds {@code extra} to {@code entries}; a null value removes the key.
     *
     * @param extra Records to add/update/remove in {@code entries}
     * @return true if entries were changed
     */
    synchronized boolean mergeValues(AttributeScope scope, Map<String, Object> extra) {
        Map<String, Object> combined = new HashMap<>(entries);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            String key = prefixKey(scope, entry.getKey());
            Object newValue = entry.getValue();
            if (newValue == null) {
                changed |= combined.remove(key) != null;
                continue;
            }
            // Verify that a change has really occurred
            Object oldValue = combined.put(key, newValue);
            if (oldValue instanceof Number && newValue instanceof Number) {
                changed |= !NumberComparer.areEqual((Number) newValue, (Number) oldValue);
            } else {
                changed |= !newValue.equals(oldValue);
            }
        }
        entries = Collections.unmodifiableMap(combined);
        return changed;
    }

    synchronized void removeKeys(AttributeScope scope) {
        Map<String, Object> combined = new HashMap<>(entries);
        for (String key : entries.keySet()) {
            // Drop every key that belongs to the given scope
            if (scope.getUnqualifiedKey(key) != null) {
                combined.remove(key);
            }
        }
        entries = Collections.unmodifiableMap(combined);
    }

    public Map<String, Object> getUnqualifiedValues(AttributeScope scope) {
        Map<String, Object> unqualified = new HashMap<>();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            String key = scope.getUnqualifiedKey(entry.getKey());
            if (key != null) {
                unqualified.put(key, entry.getValue());
            }
        }
        return Collections.unmodifiableMap(unqualified);
    }

    /**
     * Provides the default filter.
     *
     * @return new {@link AttributeFilter} value.
     */
    public static AttributeFilter createFilter() {
        return new DefaultFilter();
    }

    /**
     * Filters and returns a mapping of keys that match passed {@code filter}.
     *
     * @param filter filter of keys
     * @return unmodifiable Map of filtered values
     */
    public Map<String, Object> filter(AttributeFilter filter) {
        Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, Object> item : entries.entrySet()) {
            if (filter.accepts(item)) {
                result.put(item.getKey(), item.getValue());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    synchronized Map<String, Object> getValues() {
        return entries;
    }

    private volatile Map<String, Object> entries;
}
