/*
 * Helpers over org.json: getTypedMap copies one nested object into a type-checked map, and unwrap
 * delegates to JsonMapper.fromJson.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonHelper {
    static <T> Map<String, T> getTypedMap(String name, JSONObject json, Class<T> type) throws JSONException {
        Map<String, T> result = new HashMap<String, T>();
        JSONObject object = json.optJSONObject(name);
        // A missing or non-object value under name yields an empty map rather than an error.
        if (object == null) {
            return result;
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = object.get(key);
            // Only Long targets convert numbers, so 3 and 3.9 both become 3L. An Integer target
            // rejects 3.9, and a Double target rejects an integer 3.
            if (type == Long.class && value instanceof Number) {
                value = ((Number) value).longValue();
            }
            if (!type.isInstance(value)) {
                // The exception message names the failing path, for example limits/max.
                throw new JSONException(name + "/" + key);
            }
            result.put(key, type.cast(value));
        }
        return result;
    }

    static Object unwrap(Object value) {
        return JsonMapper.fromJson(value);
    }
}
