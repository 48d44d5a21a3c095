package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Callback for the stages of running an HTTP connection.
 *
 * @param <T> The type of data passed along with the connection.
 */
public interface ConnectionCallback<T> {
    void onResponse(T data, HttpURLConnection connection);

    void onStart();

    void onFailure();

    void onFinish();
}
