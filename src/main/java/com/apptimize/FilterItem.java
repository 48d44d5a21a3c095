/*
 * A named filter read from JSON that matches a snapshot only when every one of its conditions
 * evaluates to true. It is a leaf in the entry tree.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterItem implements EntryItem {
    private static final String[] keys = {""};
    private final JSONObject json;
    private final FilterSet conditions;

    private FilterItem(JSONObject json, FilterSet conditions) {
        this.json = json;
        this.conditions = conditions;
    }

    public static FilterItem fromJson(JSONObject json, AppContext context) throws JSONException {
        return new FilterItem(json, FilterSet.fromJson(json, context));
    }

    public Object toJsonValue() {
        return json;
    }

    public String getName() {
        // Null when the name key is missing.
        return json.optString(keys[0], null);
    }

    public boolean matches(ConfigSnapshot context) {
        for (Condition condition : conditions.getRules()) {
            // Only Boolean.TRUE counts, so false, null or a non-boolean result fails the match,
            // while an empty condition list matches.
            if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                return false;
            }
        }
        return true;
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
