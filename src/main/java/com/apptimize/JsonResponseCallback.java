package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class JsonResponseCallback implements ConnectionCallback<JSONObject> {
    final Scheduler scheduler;
    final AtomicBoolean success;
    final String urlsHash;

    JsonResponseCallback(Scheduler scheduler, AtomicBoolean success, String urlsHash) {
        this.scheduler = scheduler;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onResponse(JSONObject json, HttpURLConnection response) {
        success.set(true);
        scheduler.handleResponse(json, response, urlsHash);
    }

    @Override
    public void onStart() {
        scheduler.handleStart();
    }

    @Override
    public void onFinish() {
        success.set(true);
        scheduler.handleFinish();
    }

    @Override
    public void onFailure() {
        success.set(false);
        scheduler.handleFailure();
    }
}
