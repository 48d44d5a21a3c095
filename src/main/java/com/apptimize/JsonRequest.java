/*
 * An ApiRequest built with the given token and a null body, whose parse step hands the response
 * stream to client.parseJson.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonRequest extends ApiRequest<JSONObject> {
    final ApiClient client;

    JsonRequest(ApiClient client, String url, String token) {
        super(url, token, null);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream inputStream) throws IOException {
        return client.parseJson(inputStream);
    }
}
