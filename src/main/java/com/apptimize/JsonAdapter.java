/*
 * A base adapter that stores a type name; toJson returns a new object mapping the given key to
 * that name. The static flag is shared with subclasses, and JsonObjectAdapter reads it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonAdapter<T> {
    static int flag;
    private final String typeName;

    JsonAdapter(String typeName, Class<T> type) {
        this.typeName = typeName;
    }

    public JSONObject toJson(String key) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(key, typeName);
        return result;
    }
}
