/*
 * Public settings model parsed from JSON. Experiment records come from one array and Holder
 * objects from another, and the holders are exposed through ListProvider. It also carries two
 * static flags shared across instances.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements ListProvider {
    static boolean breakLoops;
    static boolean active;
    private static final String[] keys = {"", ""};
    final List<ExperimentInfo> records;
    private final List<Holder> holders = new ArrayList<>();

    Settings(JSONObject json) throws JSONException {
        records = ExperimentInfo.fromJsonArray(json.optJSONArray(keys[0]));
        JSONArray holdersJson = json.optJSONArray(keys[1]);
        // A missing holders array leaves the list empty. An element that is not an object makes
        // getJSONObject throw a JSONException out of the constructor.
        if (holdersJson != null) {
            for (int i = 0; i != holdersJson.length(); ++i) {
                holders.add(new Holder(holdersJson.getJSONObject(i)));
            }
        }
    }

    @Override
    public Iterable<?> holders() {
        return holders;
    }
}
