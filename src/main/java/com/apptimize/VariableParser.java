/*
 * Turns one variable's JSON into an experiment variable, choosing the class from the fields
 * present and the declared type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class VariableParser {
    private VariableParser() {
    }

    static String nameOf(JSONObject json) throws JSONException {
        return json.getString("name");
    }

    static ExperimentVariable parse(JSONObject json, AppContext app) throws JSONException {
        String type = json.getString("type");
        Object value = JsonMapper.fromJson(json.opt("value"));
        // Defaults to false when the field is absent.
        boolean usesDefaultValue = json.optBoolean("usesDefaultValue");
        // Any entry with methodName becomes a DeprecatedVariable whatever its type, and a missing
        // name becomes null.
        if (json.has("methodName")) {
            return new DeprecatedVariable(json.optString("name", null), json.getString("methodName"),
                    usesDefaultValue, type, value);
        }
        // Only the "string" type gets the string subclass, and the cast throws if the value is not
        // a String.
        if ("string".equals(type)) {
            return new StringExperimentVariable((String) value, usesDefaultValue);
        }
        return new ExperimentVariable(type, value, usesDefaultValue);
    }
}
