/*
 * Variable whose JSON adds a name and a method name to the base JSON built by ExperimentVariable.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class DeprecatedVariable extends ExperimentVariable {
    private final String name;
    private final String methodName;

    public DeprecatedVariable(String name, String methodName, boolean usesDefaultValue, String type, Object value) {
        super(type, value, usesDefaultValue);
        this.name = name;
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Each put returns the same object, so both fields land in the parent's JSON; a null value
        // removes that key instead.
        return super.toJson().put("name", name).put("methodName", methodName);
    }
}
