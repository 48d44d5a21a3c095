/*
 * Parses a JSON object into two parts. Settings come from the object under keys[0], or from an
 * empty object when that value is absent or not an object. An ExperimentInfo list comes from the
 * array under keys[1].
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Holder {
    private static final String[] keys = {"", ""};
    final Settings content;
    final List<ExperimentInfo> entries;

    Holder(JSONObject json) throws JSONException {
        JSONObject contentJson = json.optJSONObject(keys[0]);
        content = contentJson == null ? new Settings(new JSONObject()) : new Settings(contentJson);
        entries = ExperimentInfo.fromJsonArray(json.optJSONArray(keys[1]));
    }
}
