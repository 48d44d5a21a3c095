/*
 * API request that reads the whole response body, decodes it as UTF-8, and parses a JSON array of
 * strings into a HashSet, so duplicates collapse and order is lost.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class StringSetRequest extends ApiRequest<Set<String>> {
    StringSetRequest(ApiClient client, String url) {
        super(url, null, null);
    }

    @Override
    Set<String> parse(InputStream inputStream) throws IOException {
        try {
            JSONArray array = new JSONArray(new String(DataUtil.readFully(inputStream), StandardCharsets.UTF_8));
            Set<String> result = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
