/*
 * Keeps a raw JSON object and parses it into a Holder at once, so malformed input fails inside
 * fromJson. toJson returns that same stored object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyAction {
    final JSONObject json;
    final Holder payload;

    private LegacyAction(JSONObject json) throws JSONException {
        this.json = json;
        this.payload = new Holder(json);
    }

    public static LegacyAction fromJson(JSONObject json) throws JSONException {
        return new LegacyAction(json);
    }

    public JSONObject toJson() {
        return json;
    }
}
