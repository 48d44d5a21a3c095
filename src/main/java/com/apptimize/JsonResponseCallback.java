/*
 * Passes each connection outcome to the matching handler on ConfigFetchTask and records it in the
 * shared AtomicBoolean. The flag is set to true for a response or a not-modified answer and to
 * false when offline.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class JsonResponseCallback implements ConnectionCallback<JSONObject> {
    final ConfigFetchTask fetchTask;
    final AtomicBoolean success;
    final String urlsHash;

    JsonResponseCallback(ConfigFetchTask fetchTask, AtomicBoolean success, String urlsHash) {
        this.fetchTask = fetchTask;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onResponse(JSONObject json, HttpURLConnection response) {
        // The flag is set before the handler runs.
        success.set(true);
        fetchTask.handleResponse(json, response, urlsHash);
    }

    @Override
    public void onError() {
        // The success flag is left unchanged on error.
        fetchTask.handleError();
    }

    @Override
    public void onNotModified() {
        success.set(true);
        fetchTask.handleNotModified();
    }

    @Override
    public void onOffline() {
        success.set(false);
        fetchTask.handleOffline();
    }
}
