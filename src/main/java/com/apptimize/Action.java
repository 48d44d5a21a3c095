/*
 * Wraps one action's JSON as a node of the entry tree. fromJson returns a ChainedAction when the
 * JSON has an array under the key held in keys, and a plain Action otherwise. toJson returns the
 * wrapped object itself, and a plain Action reports no children.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action implements Describable, EntryItem {
    private static final String[] keys = {""};
    final JSONObject json;

    Action(JSONObject json) {
        this.json = json;
    }

    public static Action fromJson(JSONObject json, AppContext context) throws JSONException {
        JSONArray attributes = json.optJSONArray(keys[0]);
        return attributes == null ? new Action(json) : new ChainedAction(json, attributes);
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    /**
     * Joins the parts with no separator and skips a null scope: prefix "a.", scope null and name
     * "b" give "a.b".
     */
    public static String buildKey(String prefix, String scope, String name) {
        StringBuilder key = new StringBuilder(prefix);
        if (scope != null) {
            key.append(scope);
        }
        return key.append(name).toString();
    }

    public static String quoteName(String name) {
        return '"' + name + '"';
    }

    public static String describe(String name) {
        return quoteName(name);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<EntryItem> getChildren() {
        return Collections.emptyList();
    }
}
