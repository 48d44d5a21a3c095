/*
 * Converts in both directions between org.json trees and plain Java maps and lists, recursing
 * through nested containers. It also compares two values after normalising both to the Java form.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonMapper {
    @SuppressWarnings("unchecked")
    static <K> Map<K, Object> toMap(JSONObject json) {
        Map<K, Object> result = new HashMap<K, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            result.put((K) key, fromJson(json.opt(key)));
        }
        return result;
    }

    static List<Object> toList(JSONArray array) {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            result.add(fromJson(array.opt(i)));
        }
        return result;
    }

    static Object fromJson(Object value) {
        // JSONObject.NULL becomes Java null, while strings, numbers and booleans pass through
        // unchanged.
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // String.valueOf turns the key 7 into "7" and a null key into "null". Two keys with
            // the same text collide, and the one iterated last wins.
            json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(Collection<?> values) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(toJson(value));
        }
        return array;
    }

    static Object toJson(Object value) throws JSONException {
        // Java null maps to JSONObject.NULL, because org.json's put removes a key given plain
        // null. Other non-container values, such as arrays, are returned as they are.
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        } else if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        return value;
    }

    static boolean valuesEqual(Object a, Object b) throws JSONException {
        // Both sides go to JSON and back, so a JSONArray [1, 2] and a List of 1 and 2 each become
        // an ArrayList before NumberComparer.valuesMatch compares them.
        return NumberComparer.valuesMatch(fromJson(toJson(a)), fromJson(toJson(b)));
    }
}
