/*
 * An adapter that nests other adapters. toJson returns the base object mapping key to this
 * adapter's type name and adds, under a table key, an object holding each child adapter's own
 * toJson(key) output.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectAdapter extends JsonAdapter<JSONObject> {
    private Map<String, JsonAdapter<?>> adapters = new HashMap<>();
    private static final String[] strings;

    static {
        // The table is filled once at class initialisation, before any constructor reads
        // strings[1].
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // XOR-decodes an obfuscated string with a five-value key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the index: index 7 gives 7 % 5 = 2 and so XOR with 3. Applying
            // XOR with the same key again restores the original char.
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    JsonObjectAdapter(Map<String, JsonAdapter<?>> adapters) {
        super(strings[1], JSONObject.class);
        // Copying the map means later changes to the caller's map do not alter this adapter's
        // children.
        this.adapters = new HashMap<>(adapters);
    }

    @Override
    public JSONObject toJson(String key) throws JSONException {
        int flag = JsonAdapter.flag;
        JSONObject result = super.toJson(key);
        JSONObject json = new JSONObject();
        // HashMap iteration order is unspecified, so the order in which children are visited is
        // not fixed.
        for (Map.Entry<String, JsonAdapter<?>> entry : adapters.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson(key));
            if (flag != 0) {
                Log.counter++;
                break;
            }
        }
        result.put(strings[0], json);
        return result;
    }
}
