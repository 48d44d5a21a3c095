package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FilterItem implements EntryItem {
    private final JSONObject json;

    private FilterItem(JSONObject json) {
        this.json = json;
    }

    public static FilterItem fromJson(JSONObject json, AppContext context) {
        return new FilterItem(json);
    }

    public Object toJsonValue() {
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
