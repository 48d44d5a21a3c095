/*
 * Fetches a config from the server override URL and hands it to the experiment manager. run hashes
 * the URL and passes this task, the hash and an ETag token to the client through a
 * JsonResponseCallback. handleResponse then extracts the config, builds an ExperimentConfig and
 * applies it together with that hash and the response's ETag header, so the next run can compare
 * against them.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class ConfigFetchTask implements Runnable {
    private static final String TAG = ConfigFetchTask.class.getSimpleName();
    private final ApiClient client;
    private final ExperimentManager manager;
    private final AppContext app;

    ConfigFetchTask(ApiClient client, ExperimentManager manager, AppContext app) {
        this.client = client;
        this.manager = manager;
        this.app = app;
    }

    @Override
    public void run() {
        String url = client.config.getServerOverride();
        // When there is no override URL, nothing is fetched.
        if (url == null) {
            return;
        }
        String urlsHash = DataUtil.computeHash(Collections.singletonList(url), null, null, null);
        ExperimentSnapshot current = manager.getCurrentSession();
        // The stored new ETag is sent only when the current session was built from this same URL
        // hash; with a different URL or no session, the token is null.
        String token = current != null && urlsHash.equals(current.getOldEtag()) ? current.getNewEtag() : null;
        client.fetchData(url, token, new JsonResponseCallback(this, new AtomicBoolean(), urlsHash));
    }

    void handleResponse(JSONObject json, HttpURLConnection response, String urlsHash) {
        JSONObject config = ConfigParser.extractConfig(json);
        // A body with no extractable config is ignored.
        if (config == null) {
            return;
        }
        try {
            manager.applyConfig(ExperimentConfig.fromJson(config, app), urlsHash, response.getHeaderField("ETag"));
        } catch (Exception e) {
            Log.warn(TAG, "Server config not applied", e);
        }
    }

    void handleError() {
        Log.warn(TAG, "Config fetch failed");
    }

    void handleNotModified() {
    }

    void handleOffline() {
    }
}
