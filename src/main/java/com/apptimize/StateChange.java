package com.apptimize;

import org.json.JSONObject;

// A visual change of a view path: the property it sets and the value; its event goes to the screen's dispatcher
public class StateChange {
    private static final String[] keys = {"", ""};
    private final Object event;
    final String property;
    final Object value;

    public StateChange(Object event) {
        this(event, null, null);
    }

    StateChange(Object event, String property, Object value) {
        this.event = event;
        this.property = property;
        this.value = value;
    }

    static StateChange fromJson(JSONObject json) {
        return new StateChange(null, json.optString(keys[0], null), json.opt(keys[1]));
    }

    public Object getEvent() {
        return event;
    }
}
