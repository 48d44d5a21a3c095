/*
 * Wraps a JSON event record. On construction it parses the optional steps array into attribute
 * maps and the optional changes array into state changes. The timestamp is read from the JSON on
 * demand, and static helpers convert lists of records to and from JSON arrays.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentInfo {
    static boolean flag;
    static boolean breakLoops;
    /**
     * keys[0] names the steps, keys[1] the timestamp and keys[2] the changes.
     */
    private static final String[] keys = {"", "", ""};
    private final JSONObject json;
    final List<AttributeMap> steps = new ArrayList<>();
    final List<StateChange> changes = new ArrayList<>();

    ExperimentInfo(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray stepsJson = json.optJSONArray(keys[0]);
        if (stepsJson != null) {
            // A missing array leaves its list empty; an element that is not an object throws
            // JSONException.
            for (int i = 0; i != stepsJson.length(); ++i) {
                steps.add(new AttributeMap(stepsJson.getJSONObject(i)));
            }
        }
        JSONArray changesJson = json.optJSONArray(keys[2]);
        if (changesJson != null) {
            for (int i = 0; i != changesJson.length(); ++i) {
                changes.add(StateChange.fromJson(changesJson.getJSONObject(i)));
            }
        }
    }

    public Long getTimestamp() {
        // -1 doubles as the absent marker, so a stored timestamp of exactly -1 also reads as null.
        long timestamp = json.optLong(keys[1], -1L);
        return timestamp == -1L ? null : timestamp;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * A null array yields an empty list, and the returned list is mutable.
     */
    public static List<ExperimentInfo> fromJsonArray(JSONArray array) throws JSONException {
        List<ExperimentInfo> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i != array.length(); ++i) {
                result.add(new ExperimentInfo(array.getJSONObject(i)));
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(List<ExperimentInfo> infos) {
        JSONArray array = new JSONArray();
        for (ExperimentInfo info : infos) {
            // Each record's own JSON object is added, not a copy.
            array.put(info.toJson());
        }
        return array;
    }
}
