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
        success.set(true);
        fetchTask.handleResponse(json, response, urlsHash);
    }

    @Override
    public void onStart() {
        fetchTask.handleStart();
    }

    @Override
    public void onFinish() {
        success.set(true);
        fetchTask.handleFinish();
    }

    @Override
    public void onFailure() {
        success.set(false);
        fetchTask.handleFailure();
    }
}
