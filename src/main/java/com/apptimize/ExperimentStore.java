/*
 * Caches one session snapshot. It loads the snapshot lazily from storage under a single key and
 * writes it back as JSON. Every method synchronizes on the store, so calls to load, save, touch
 * and persist never interleave. A deferred store keeps saves in memory until persist is called;
 * otherwise each save writes through.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Holds one stored session; a deferred store writes it to storage only on persist()
public class ExperimentStore {
    private static final String KEY = "session";
    private final Storage source;
    private final AppContext settings;
    private final boolean deferred;
    private ExperimentSnapshot current;
    private boolean loaded;

    public ExperimentStore(Storage source, AppContext settings, boolean deferred) {
        this.source = source;
        this.settings = settings;
        this.deferred = deferred;
    }

    public synchronized ExperimentSnapshot load() {
        // loaded is set before reading, so a failed read or parse is not retried and later calls
        // return current unchanged.
        if (!loaded) {
            loaded = true;
            ReadTransaction transaction = source.getDatabase().beginRead();
            String stored;
            try {
                stored = transaction.getString(KEY);
                // The read is marked successful before end, and end runs even if getString throws.
                transaction.setSuccessful();
            } finally {
                transaction.end();
            }
            try {
                // A missing key gives null; unreadable JSON is logged and leaves current as it
                // was.
                current = stored == null ? null : ExperimentSnapshot.fromJson(new JSONObject(stored), settings);
            } catch (JSONException e) {
                Log.warnWithCause(ExperimentManager.TAG, "Stored session unreadable", e);
            }
        }
        return current;
    }

    public synchronized void save(ExperimentSnapshot snapshot) {
        current = snapshot;
        // Marking the store loaded stops a later load from replacing the saved snapshot with the
        // stored one.
        loaded = true;
        if (!deferred) {
            persist();
        }
    }

    // Marks the stored session as used now
    public synchronized void touch() {
        if (load() != null) {
            // This goes through save, so in deferred mode the new time reaches storage only on
            // persist.
            save(current.withTimestamp(settings.getClock().now()));
        }
    }

    public synchronized void persist() {
        String json = null;
        try {
            // A null current is passed on as a null string.
            json = current == null ? null : current.toJson().toString();
        } catch (JSONException e) {
            Log.warnWithCause(ExperimentManager.TAG, "Session not stored", e);
            // A serialization failure returns before any write, so the value already stored is
            // kept.
            return;
        }
        WriteTransaction transaction = source.getDatabase().beginWrite();
        try {
            transaction.putString(KEY, json);
            transaction.setSuccessful();
        } finally {
            transaction.end();
        }
    }
}
