/*
 * Builds a JSONObject holding a single entry whose key and value are decoded from two stored
 * strings when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object holding one fixed key and value.
 */
public class StringPairPayload extends JsonPayload
{
    /**
     * Index 0 is the key and index 1 is the value.
     */
    private final static String[] keyValuePair;

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();

        result.put(keyValuePair[0], keyValuePair[1]);

        return result;
    }

    static
    {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            decoded[index] = decode(encoded[index]);
        }
        keyValuePair = decoded;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // XOR is its own inverse, so applying the same key sequence twice restores the input; for
        // example, position 3 uses key 107.
        for (int position = 0; position < chars.length; position++)
        {
            int key;
            switch (position % 5)
            {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }
}
