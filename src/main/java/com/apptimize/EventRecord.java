/*
 * Wraps one recorded event: a numeric code, a name and a field map, all copied into one JSON
 * object when the record is built. Field values are converted recursively, so attribute maps and
 * collections become JSON, and the sequence number is then read back from that JSON. Static
 * helpers read the sequence, ordered time and attributes out of a stored record's JSON without
 * building a record.
 */
package com.apptimize;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventRecord {
    static final String SEQUENCE = "sequence";
    static final String ORDERED_TIME = "orderedTime";
    static final String ATTRIBUTES = "attributes";

    static int mode;
    static int state;

    final long sequence;
    private final int code;
    private final String name;
    private final Map<String, Object> attributes;
    private final JSONObject json = new JSONObject();

    EventRecord(int code, String name, Map<String, Object> fields) {
        this.code = code;
        this.name = name;
        // The getter returns whatever the fields map holds under ATTRIBUTES, without conversion; a
        // value there that is not a Map makes this cast throw.
        this.attributes = (Map<String, Object>) fields.get(ATTRIBUTES);
        try {
            // The code is put first, so a field named "code" in the map overwrites it.
            json.put("code", code);
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                json.put(field.getKey(), toJson(field.getValue()));
            }
        } catch (JSONException e) {
            // Any field that JSON rejects, such as a non-finite number, becomes an unchecked
            // exception for the caller.
            throw new IllegalArgumentException(e);
        }
        // This is read after the copy so that it comes from the fields map; optLong gives 0 when
        // no sequence field was supplied.
        this.sequence = json.optLong(SEQUENCE);
    }

    /**
     * Attribute maps use their own JSON form. Collections become arrays whose elements are
     * converted the same way, so nested lists work. Everything else goes through JSONObject.wrap.
     */
    private static Object toJson(Object value) {
        if (value instanceof AttributeMap) {
            return ((AttributeMap) value).toJson();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }

    /**
     * Unlike the constructor, these helpers throw JSONException when the key is missing.
     */
    static long sequenceOf(JSONObject record) throws JSONException {
        return record.getLong(SEQUENCE);
    }

    static long orderedTimeOf(JSONObject record) throws JSONException {
        return record.getLong(ORDERED_TIME);
    }

    static Map<String, Object> attributesOf(JSONObject record) throws JSONException {
        JSONObject attributes = record.getJSONObject(ATTRIBUTES);
        Map<String, Object> result = new HashMap<>();
        // Copies only the top-level attribute values; a nested object stays a JSONObject value.
        for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, attributes.get(key));
        }
        return result;
    }

    int getCode() {
        return code;
    }

    String getName() {
        return name;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    JSONObject toJson() {
        return json;
    }
}
