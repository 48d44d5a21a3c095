/*
 * Reads an action set from JSON: FilterSet's read parses the conditions under the key held in
 * keys, and that key also becomes the set's key.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionSet extends FilterSet {
    private static final String[] keys = {""};

    ActionSet(String key, List<Condition> rules) {
        super(key, rules);
    }

    public static ActionSet fromJson(JSONObject json, AppContext context) throws JSONException {
        return new ActionSet(keys[0], read(json, keys[0], context));
    }
}
