/*
 * An ApiRequest built with a null token and the given body, whose parse step hands the response
 * stream to client.parseJson.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonPostRequest extends ApiRequest<JSONObject> {
    final ApiClient client;

    JsonPostRequest(ApiClient client, String url, String body) {
        super(url, null, body);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream inputStream) throws IOException {
        return client.parseJson(inputStream);
    }
}
