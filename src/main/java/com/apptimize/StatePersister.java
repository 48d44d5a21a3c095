/*
 * Uploads session data to the server named by the options' server override and runs periodic
 * syncs. register builds a PeriodicTask on the shared scheduler that runs SyncRunnable for the
 * manager at the configured interval. markDirty starts that task, persistNow triggers a run and
 * starts it, and close stops it. upload builds one JSON body from ids, session, metrics,
 * attributes, sequence, events and active ids, posts it, and returns the connection the callback
 * captured.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Uploads the session state, metrics and stored events to the server the options name, periodically once dirty
public class StatePersister {
    private final ApiClient client;
    private final ApptimizeOptions options;
    private final long interval;
    private PeriodicTask task;

    public StatePersister(ApiClient client, ApptimizeOptions options, long interval) {
        this.client = client;
        this.options = options;
        this.interval = interval;
    }

    /**
     * Must run before markDirty, persistNow or close, because each of them dereferences task.
     */
    synchronized void register(ExperimentManager manager) {
        task = new PeriodicTask(ThreadPools.scheduler, new SyncRunnable(manager), null);
        task.setInterval(interval);
    }

    synchronized void markDirty() {
        task.start();
    }

    synchronized void persistNow() {
        task.triggerNow();
        task.start();
    }

    synchronized void close() {
        task.stop();
    }

    // Hands the upload to the client; returns the connection of a successful upload, else null
    HttpURLConnection upload(List ids, ExperimentSnapshot session, ChangeSet changes, Map<String, Object> userAttributes,
                             Map<String, Object> deviceAttributes, long sequence, List<JSONObject> events, ExperimentState state) {
        String server = options.getServerOverride();
        // Without a server override, nothing is posted.
        if (server == null) {
            Log.warn(ExperimentManager.TAG, "No server to upload to");
            return null;
        }
        try {
            JSONArray metrics = new JSONArray();
            // Metrics list allocation diffs from the map's values first, then the diff list, each
            // in its iteration order.
            for (AllocationChange change : changes.getAllocationDiffs().values()) {
                metrics.put(change.toJson());
            }
            for (AllocationChange change : changes.getDiffs()) {
                metrics.put(change.toJson());
            }
            JSONObject body = new JSONObject();
            body.put("ids", new JSONArray(ids));
            body.put("session", session.toJson());
            body.put("metrics", metrics);
            body.put("user", new JSONObject(userAttributes));
            body.put("device", new JSONObject(deviceAttributes));
            body.put("sequence", sequence);
            body.put("events", new JSONArray(events));
            // putOpt with null leaves activeIds out of the body entirely when there is no state.
            body.putOpt("activeIds", state == null ? null : new JSONArray(state.getActiveIds()));
            AtomicReference<HttpURLConnection> result = new AtomicReference<HttpURLConnection>();
            // result starts as null, and upload returns whatever the callback stored in it by the
            // time postData returns.
            client.postData(server, body.toString(), new ConnectionCaptureCallback<JSONObject>(client, result));
            return result.get();
        } catch (JSONException e) {
            Log.warnWithCause(ExperimentManager.TAG, "Upload failed", e);
        }
        return null;
    }
}
