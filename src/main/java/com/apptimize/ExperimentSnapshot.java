/*
 * An immutable stored session with "with" methods that each replace one field, plus a JSON round
 * trip for storage. Forced IDs are copied on the way in and on the way out, so callers cannot
 * change the stored set. The v2 flag in the JSON records which config class was saved and decides
 * which parser reads it back.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A stored session: the config in force, its ETags, when it was stored and the forced experiment IDs
public class ExperimentSnapshot {
    private final String appKey;
    private final String oldEtag;
    private final String newEtag;
    private final long time;
    private final ExperimentBase config;
    private final Set<Long> forcedIds;

    public ExperimentSnapshot(String appKey, String oldEtag, String newEtag, long time, ExperimentBase config, Set<Long> forcedIds) {
        this.appKey = appKey;
        this.oldEtag = oldEtag;
        this.newEtag = newEtag;
        this.time = time;
        this.config = config;
        // The IDs are copied into a new set before wrapping, so later changes to the caller's set
        // are not seen.
        this.forcedIds = Collections.unmodifiableSet(new HashSet<>(forcedIds));
    }

    public String getAppKey() {
        return appKey;
    }

    public String getOldEtag() {
        return oldEtag;
    }

    public String getNewEtag() {
        return newEtag;
    }

    /**
     * The ID is the stored time, so withTimestamp also changes the ID.
     */
    public Long getId() {
        return time;
    }

    public ExperimentBase getConfig() {
        return config;
    }

    public Set<Long> getForcedIds() {
        // Returns a new mutable copy on each call.
        return new HashSet<>(forcedIds);
    }

    public ExperimentSnapshot withForcedIds(Set<Long> ids) {
        return new ExperimentSnapshot(appKey, oldEtag, newEtag, time, config, ids);
    }

    public ExperimentSnapshot withTimestamp(long timestamp) {
        return new ExperimentSnapshot(appKey, oldEtag, newEtag, timestamp, config, forcedIds);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appKey", appKey);
        // putOpt skips null values, so an absent ETag leaves no key; fromJson's optString with a
        // null default then reads it back as null.
        json.putOpt("oldEtag", oldEtag);
        json.putOpt("newEtag", newEtag);
        json.put("time", time);
        // True marks a LegacyExperimentConfig, and fromJson uses it to choose
        // LegacyExperimentConfig.fromJson over ExperimentConfig.fromJson.
        json.put("v2", config instanceof LegacyExperimentConfig);
        json.put("config", config.toJson());
        json.put("forcedIds", new JSONArray(forcedIds));
        return json;
    }

    public static ExperimentSnapshot fromJson(JSONObject json, AppContext app) throws JSONException {
        // config, v2, forcedIds, appKey and time are required; if any is missing, JSONException is
        // thrown.
        JSONObject configJson = json.getJSONObject("config");
        ExperimentBase config = json.getBoolean("v2") ? LegacyExperimentConfig.fromJson(configJson, app) : ExperimentConfig.fromJson(configJson, app);
        Set<Long> forced = new HashSet<>();
        JSONArray ids = json.getJSONArray("forcedIds");
        for (int i = 0; i < ids.length(); i++) {
            forced.add(ids.getLong(i));
        }
        return new ExperimentSnapshot(json.getString("appKey"), json.optString("oldEtag", null), json.optString("newEtag", null),
                json.getLong("time"), config, forced);
    }
}
