/*
 * Request that reads the response body to the end and discards it, always giving a null result.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

class ConnectionRequest extends ApiRequest<Void> {
    ConnectionRequest(ApiClient client, String url, String token) {
        super(url, token, null);
    }

    @Override
    Void parse(InputStream inputStream) throws IOException {
        DataUtil.readFully(inputStream);
        return null;
    }
}
