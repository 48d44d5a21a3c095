/*
 * Checks whether a name is among the keys the API returns and stores the answer in a shared flag
 * that others can read.
 */
package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class VerifyTask implements Runnable, ConnectionCallback<Set<String>> {
    final String name;
    final ApiClient apiClient;
    final AppContext appContext;
    final AtomicBoolean verified;

    VerifyTask(String name, ApiClient apiClient, Context context, AppContext appContext, AtomicBoolean verified) {
        this.name = name;
        this.apiClient = apiClient;
        this.appContext = appContext;
        this.verified = verified;
    }

    @Override
    public void run() {
        // Uses the server override from the app options, and the answer comes back through the
        // callbacks below.
        apiClient.fetchKeys(appContext.getOptions().getServerOverride(), this);
    }

    @Override
    public void onResponse(Set<String> keys, HttpURLConnection connection) {
        // A null key set counts as not verified.
        verified.set(keys != null && keys.contains(name));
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
