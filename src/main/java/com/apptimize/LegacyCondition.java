/*
 * Wraps a condition JSON object, parsing at construction a list of Settings from the array under
 * keys[1] and an optional single Settings from the object under keys[2].
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyCondition {
    private static final String[] keys = {"", "", ""};
    private final JSONObject json;
    private final List<Settings> settingsList = new ArrayList<>();
    private final Settings settings;

    private LegacyCondition(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray listJson = json.optJSONArray(keys[1]);
        // A missing array leaves the list empty, and an element that is not an object makes
        // getJSONObject throw JSONException.
        if (listJson != null) {
            for (int i = 0; i != listJson.length(); ++i) {
                settingsList.add(new Settings(listJson.getJSONObject(i)));
            }
        }
        JSONObject settingsJson = json.optJSONObject(keys[2]);
        // settings() returns null when keys[2] holds no object.
        settings = settingsJson == null ? null : new Settings(settingsJson);
    }

    public static LegacyCondition fromJson(JSONObject json, AppContext context) throws JSONException {
        return new LegacyCondition(json);
    }

    public JSONObject toJson() {
        return json;
    }

    public String getName() {
        // Returns null, not an empty string, when keys[0] is absent.
        return json.optString(keys[0], null);
    }

    public Iterable<Settings> settingsList() {
        return settingsList;
    }

    public Settings settings() {
        return settings;
    }
}
