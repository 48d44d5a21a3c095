/*
 * A read-only list of conditions parsed from one JSON array, which can write itself back under the
 * same key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSet {
    private static final String[] keys = {""};
    private final String key;
    private final List<Condition> rules;

    FilterSet(String key, List<Condition> rules) {
        this.key = key;
        // An unmodifiable view over the list passed in.
        this.rules = Collections.unmodifiableList(rules);
    }

    public static FilterSet fromJson(JSONObject json, AppContext context) throws JSONException {
        // The key is remembered so that writeTo puts the rules back where they were read from.
        return new FilterSet(keys[0], read(json, keys[0], context));
    }

    static List<Condition> read(JSONObject json, String key, AppContext context) throws JSONException {
        List<Condition> rules = new ArrayList<>();
        // A missing or non-array value gives an empty list; an element that is not an object
        // throws.
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i != array.length(); ++i) {
                rules.add(Condition.fromJson(array.getJSONObject(i), context));
            }
        }
        return rules;
    }

    public void writeTo(JSONObject json) throws JSONException {
        // An empty set writes nothing, so JSON with no rules stays without the key.
        if (!rules.isEmpty()) {
            json.put(key, Condition.toJsonArray(rules));
        }
    }

    public List<Condition> getRules() {
        return rules;
    }
}
