/*
 * Wraps one action item's JSON as a childless entry-tree node: fromJson ignores the context and
 * keeps the object as given, toJson returns that same object, and accept returns the visitor's
 * answer for it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ActionItem implements Describable, EntryItem {
    private final JSONObject json;

    private ActionItem(JSONObject json) {
        this.json = json;
    }

    public static ActionItem fromJson(JSONObject json, AppContext context) {
        return new ActionItem(json);
    }

    @Override
    public JSONObject toJson() {
        return json;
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
