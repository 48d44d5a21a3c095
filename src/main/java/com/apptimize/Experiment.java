/*
 * One variant of an experiment, read from JSON. Its identifying values are looked up in the raw
 * JSON on each getter call, while its filter conditions, target conditions and event records are
 * parsed once in fromJson. It is a leaf in the entry tree, so a visitor handles it through accept
 * and it has no children. toFilterJson and toTargetJson turn its conditions into JSON for a given
 * config snapshot.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Experiment implements RuleSource, Describable, EntryItem {
    /**
     * The key names used to read the JSON, one per index; the getters below use indexes 0 to 4,
     * and index 5 names the records array.
     */
    private static final String[] keys = {"", "", "", "", "", ""};
    private final JSONObject json;
    private final FilterSet filters;
    private final ActionSet targets;
    private final List<ExperimentInfo> records;

    private Experiment(JSONObject json, FilterSet filters, ActionSet targets, List<ExperimentInfo> records) {
        this.json = json;
        this.filters = filters;
        this.targets = targets;
        // The records are exposed through a read-only view of the list passed in.
        this.records = Collections.unmodifiableList(records);
    }

    public static Experiment fromJson(JSONObject json, AppContext context) throws JSONException {
        // Everything is parsed up front, so one malformed condition or record fails the whole
        // variant with JSONException.
        return new Experiment(json, FilterSet.fromJson(json, context), ActionSet.fromJson(json, context),
                ExperimentInfo.fromJsonArray(json.optJSONArray(keys[5])));
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    /**
     * Tells an absent key (null) apart from a present one; a present value that is not numeric
     * reads as 0.
     */
    private Long optLong(String key) {
        return json.has(key) ? json.optLong(key) : null;
    }

    public Long getVariantId() {
        return optLong(keys[0]);
    }

    public String getVariantName() {
        // With a null default, optString returns null when the key is missing.
        return json.optString(keys[1], null);
    }

    public Long getTestId() {
        return optLong(keys[2]);
    }

    public String getName() {
        return json.optString(keys[3], null);
    }

    public Long getStartTime() {
        return optLong(keys[4]);
    }

    public List<ExperimentInfo> getRecords() {
        return records;
    }

    @Override
    public List<Condition> getFilterRules() {
        return filters.getRules();
    }

    @Override
    public List<Condition> getTargetRules() {
        return targets.getRules();
    }

    /**
     * The rule-source timestamp is the start time, so it is null whenever the start time is
     * absent.
     */
    @Override
    public Long getTimestamp() {
        return getStartTime();
    }

    @Override
    public JSONArray toFilterJson(ConfigSnapshot context) {
        return Condition.toJsonArrayForTarget(Condition.filterMatching(getFilterRules(), context), context);
    }

    @Override
    public JSONArray toTargetJson(ConfigSnapshot context) {
        return Condition.toJsonArrayForTarget(Condition.filterNonMatching(getTargetRules(), context), context);
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor's overload for Experiment handles this node, and its result
        // is returned as is.
        return visitor.visit(this);
    }

    @Override
    public List<EntryItem> getChildren() {
        return Collections.emptyList();
    }
}
