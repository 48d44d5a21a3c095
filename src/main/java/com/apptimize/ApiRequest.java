/*
 * Base for API requests: it holds the url, token and body, takes its name from the runtime class's
 * simple name, and leaves response parsing to subclasses.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

abstract class ApiRequest<T> {
    final String name = getClass().getSimpleName();
    final String url;
    final String token;
    final String body;

    ApiRequest(String url, String token, String body) {
        this.url = url;
        this.token = token;
        this.body = body;
    }

    abstract T parse(InputStream inputStream) throws IOException;
}
