package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Callback for the outcome of an HTTP request.
 *
 * @param <T> The type of data passed along with the connection.
 */
public interface ConnectionCallback<T> {
    void onResponse(T data, HttpURLConnection connection);

    void onError();

    void onOffline();

    void onNotModified();
}
