/*
 * Callback that stores the connection of a successful response in a shared AtomicReference so the
 * caller can read it afterwards; errors, offline and not-modified results leave the reference
 * untouched.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCaptureCallback<T> implements ConnectionCallback<T> {
    final AtomicReference<HttpURLConnection> result;

    ConnectionCaptureCallback(ApiClient client, AtomicReference<HttpURLConnection> result) {
        this.result = result;
    }

    @Override
    public void onResponse(T data, HttpURLConnection connection) {
        result.set(connection);
    }

    @Override
    public void onError() {
    }

    @Override
    public void onOffline() {
    }

    @Override
    public void onNotModified() {
    }
}
