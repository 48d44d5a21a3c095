package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCaptureCallback implements ConnectionCallback<Void> {
    final AtomicReference<HttpURLConnection> result;

    ConnectionCaptureCallback(ApiClient client, AtomicReference<HttpURLConnection> result) {
        this.result = result;
    }

    @Override
    public void onResponse(Void data, HttpURLConnection connection) {
        result.set(connection);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onFinish() {
    }
}
