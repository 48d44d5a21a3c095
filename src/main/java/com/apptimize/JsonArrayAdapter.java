/*
 * Describes a JSON array type by wrapping the adapter for its element type. The constructor passes
 * a name from the static string table and JSONArray.class to the superclass. toJson starts from
 * the superclass description and nests the element adapter's description under another table key,
 * so a nested array type yields nested objects.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayAdapter extends JsonAdapter<JSONArray> {
    private static final String[] strings;

    /**
     * Element adapter whose description toJson embeds; it is set once in the constructor and not
     * null-checked, so a null adapter makes toJson throw NullPointerException.
     */
    private JsonAdapter<?> inner;

    public JsonArrayAdapter(JsonAdapter<?> adapter) {
        super(strings[1], JSONArray.class);
        inner = adapter;
    }

    @Override
    public JSONObject toJson(String key) throws JSONException {
        JSONObject obj = super.toJson(key);
        obj.put(strings[0], inner.toJson(key));
        return obj;
    }

    // decodes the XOR-obfuscated string table
    static {
        // Each entry is XORed character by character with a key that repeats every five positions,
        // then interned; class initialization finishes before any constructor runs, so strings is
        // filled before strings[1] is read.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 108;
                        break;
                    case 2:
                        key = 64;
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
