/*
 * An experiment node parsed from JSON: its conditions and force conditions, an info record and the
 * variants beneath it. fromJson parses the variants first and then builds the rest. The variants
 * become this node's children in the entry tree, which is how visitors reach them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentItem implements Describable, EntryItem {
    /**
     * keys[0] names the info object and keys[1] the variants array.
     */
    private static final String[] keys = {"", ""};
    private final JSONObject json;
    private final FilterSet conditions;
    private final ActionSet forceConditions;
    private final ExperimentInfo info;
    private final List<Experiment> variants;

    private ExperimentItem(JSONObject json, FilterSet conditions, ActionSet forceConditions, ExperimentInfo info, List<Experiment> variants) {
        this.json = json;
        this.conditions = conditions;
        this.forceConditions = forceConditions;
        this.info = info;
        // A read-only view over the list built in fromJson.
        this.variants = Collections.unmodifiableList(variants);
    }

    public static ExperimentItem fromJson(JSONObject json, AppContext context) throws JSONException {
        List<Experiment> variants = new ArrayList<>();
        JSONArray variantsJson = json.optJSONArray(keys[1]);
        if (variantsJson != null) {
            // A missing variants array means no children, and one bad variant aborts the whole
            // parse.
            for (int i = 0; i != variantsJson.length(); ++i) {
                variants.add(Experiment.fromJson(variantsJson.getJSONObject(i), context));
            }
        }
        JSONObject infoJson = json.optJSONObject(keys[0]);
        // An empty object stands in when the info object is absent, so an item built by fromJson
        // always has a non-null info.
        return new ExperimentItem(json, FilterSet.fromJson(json, context), ActionSet.fromJson(json, context),
                new ExperimentInfo(infoJson == null ? new JSONObject() : infoJson), variants);
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    public List<Condition> getConditions() {
        return conditions.getRules();
    }

    public List<Condition> getForceConditions() {
        return forceConditions.getRules();
    }

    public ExperimentInfo getInfo() {
        return info;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<EntryItem> getChildren() {
        // A fresh list is returned on each call, so callers can modify it without touching the
        // variants.
        return new ArrayList<EntryItem>(variants);
    }
}
