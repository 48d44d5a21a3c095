package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class Action2 {
    final JSONObject json;
    final Holder payload;

    private Action2(JSONObject json) throws JSONException {
        this.json = json;
        this.payload = new Holder(json);
    }

    public static Action2 fromJson(JSONObject json) throws JSONException {
        return new Action2(json);
    }

    public JSONObject toJson() {
        return json;
    }
}
