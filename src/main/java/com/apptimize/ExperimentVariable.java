/*
 * An immutable variable: its type, its value and whether the default was used. toJson writes all
 * three and converts the value through JsonMapper.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentVariable {
    private final String type;
    private final Object value;
    private final boolean usesDefaultValue;

    public ExperimentVariable(String type, Object value, boolean usesDefaultValue) {
        this.type = type;
        this.value = value;
        this.usesDefaultValue = usesDefaultValue;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefaultValue() {
        return usesDefaultValue;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("value", JsonMapper.toJson(value));
        json.put("usesDefaultValue", usesDefaultValue);
        return json;
    }
}
