/*
 * Pairs a name with a variant and a parsed variable, each read from its own key of a single JSON
 * object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ExperimentEntry {
    private static final String[] keys = {"", "", ""};
    final String name;
    final Experiment info;
    final ExperimentVariable variable;

    private ExperimentEntry(String name, Experiment info, ExperimentVariable variable) {
        this.name = name;
        this.info = info;
        this.variable = variable;
    }

    static ExperimentEntry fromJson(JSONObject json) throws JSONException {
        // getString and getJSONObject throw when their key is missing, so all three parts are
        // required.
        return new ExperimentEntry(json.getString(keys[0]), Experiment.fromJson(json.getJSONObject(keys[1]), null),
                VariableParser.parse(json.getJSONObject(keys[2]), null));
    }
}
