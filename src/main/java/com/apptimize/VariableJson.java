/*
 * JSON object for one variable: the given key as name, the variable's declared type, and the value
 * wrapped for JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariableJson extends JSONObject {
    VariableJson(SyncClient client, ApptimizeVar variable, String key, Object value) throws JSONException {
        put("name", key);
        put("type", VariableAccessor.getType(variable));
        put("value", JSONObject.wrap(value));
    }
}
