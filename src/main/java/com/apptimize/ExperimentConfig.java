/*
 * Parses, holds and writes back one experiment configuration as immutable data. fromJson checks
 * the version, the name and a non-empty key list, builds targeting and sharding from the same
 * top-level JSON object, and parses four optional child lists through each child type's own
 * fromJson; toJson writes the fields back and leaves out optional lists that are empty. Every JSON
 * field name and exception message is read from a string table built once in the static
 * initializer. Queries such as findByVariantId, getVariants and getSegments hand a visitor to
 * accept and gather results into a local holder that the visitor's helper fills.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig extends ExperimentBase implements Describable, EntryItem {
    /**
     * Always 4 for an instance built by fromJson, since any other version is rejected there.
     */
    private final int version;
    private final String name;
    private final int rank;
    private final List<String> tags;
    /**
     * When built by fromJson this list holds at least one entry, and no entry is null or "".
     */
    private final List<String> keys;
    /**
     * Both sets are parsed from the whole top-level JSON object rather than from a nested one, and
     * toJson has them write their fields back into the top-level result.
     */
    private final FilterSet targeting;
    private final ActionSet sharding;
    private final List<ActionItem> actions;
    private final List<RuleSet> overrides;
    private final List<ExperimentItem> experiments;
    private final List<FilterItem> filters;
    /**
     * fromJson reads entries 0 to 12 and toJson reads entries 13 to 21, so an index cannot be
     * moved without checking both methods.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded once, at class load, before any fromJson or toJson call can run,
        // so later lookups are plain array reads.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // XOR-decodes an obfuscated string with a five-value key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5; for example index 7 gives 7 % 5 = 2
            // and uses key 66, and index 10 gives 0 and uses 103. Applying the same XOR a second
            // time restores the original character.
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical String instance, so equal table entries share one
        // object.
        return new String(chars).intern();
    }

    /**
     * Private, so fromJson is the only way to create an instance.
     */
    private ExperimentConfig(
            int version,
            String name,
            int rank,
            List<String> tags,
            List<String> keys,
            FilterSet targeting,
            ActionSet sharding,
            List<ActionItem> actions,
            List<RuleSet> overrides,
            List<ExperimentItem> experiments,
            List<FilterItem> filters) {

        this.version = version;
        this.name = name;
        this.rank = rank;
        // Copying into a new ArrayList before wrapping means later changes to the caller's list
        // never show here, and the getters hand out read-only views whose add or remove throws
        // UnsupportedOperationException.
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
        this.targeting = targeting;
        this.sharding = sharding;
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
        this.overrides = Collections.unmodifiableList(new ArrayList<>(overrides));
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    /**
     * Any failure aborts the whole parse, so a caller receives either a complete, validated config
     * or an exception and never a partial object.
     */
    public static ExperimentConfig fromJson(JSONObject json, AppContext app) throws JSONException {
        try {
            int flag = LoopGuard.value;
            int version = json.getInt(strings[4]);
            // Only version 4 is accepted; for example 3 or 5 throws InvalidConfigException before
            // any other field is read.
            if (version != 4) {
                throw new InvalidConfigException(strings[9]);
            }

            String name = json.getString(strings[6]);
            // A present but empty name is rejected the same way as a null one.
            if (name == null || "".equals(name)) {
                throw new InvalidConfigException(strings[8]);
            }
            int rank = json.getInt(strings[10]);

            List<String> tags = new ArrayList<>();
            // Tags are optional: a missing array leaves the list empty, but each element that is
            // present is read with getString.
            JSONArray tagsJson = json.optJSONArray(strings[12]);
            if (tagsJson != null) {
                for (int i = 0; i != tagsJson.length(); ++i) {
                    tags.add(tagsJson.getString(i));
                    if (flag != 0) {
                        Log.counter++;
                        break;
                    }
                }
            }

            List<String> keys = new ArrayList<>();
            // Unlike tags, the key array is required, so getJSONArray throws JSONException when it
            // is missing; each element must also be a non-empty string.
            JSONArray keysJson = json.getJSONArray(strings[7]);
            for (int i = 0; i != keysJson.length(); ++i) {
                String key = keysJson.getString(i);
                if (key == null || "".equals(key)) {
                    throw new InvalidConfigException(strings[11]);
                }
                keys.add(key);
                if (flag != 0) {
                    break;
                }
            }
            // An empty array such as [] gets through the loop without error and is rejected only
            // here.
            if (keys.size() == 0) {
                throw new InvalidConfigException(strings[1]);
            }

            // Both sets are handed the entire object and pick their own fields out of it.
            FilterSet targeting = FilterSet.fromJson(json, app);
            ActionSet sharding = ActionSet.fromJson(json, app);


            // Actions, overrides, experiments and filters follow the same pattern: an optional
            // array whose elements must be JSON objects, each parsed in order by its type's
            // fromJson with the same app.
            List<ActionItem> actions = new ArrayList<>();
            JSONArray actionsJson = json.optJSONArray(strings[3]);
            if (actionsJson != null) {
                for (int i = 0; i != actionsJson.length(); ++i) {
                    actions.add(ActionItem.fromJson(actionsJson.getJSONObject(i), app));
                    if (flag != 0) {
                        break;
                    }
                }
            }

            List<RuleSet> overrides = new ArrayList<>();
            JSONArray overridesJson = json.optJSONArray(strings[5]);
            if (overridesJson != null) {
                for (int i = 0; i != overridesJson.length(); ++i) {
                    overrides.add(RuleSet.fromJson(overridesJson.getJSONObject(i), app));
                    if (flag != 0) {
                        break;
                    }
                }
            }

            List<ExperimentItem> experiments = new ArrayList<>();
            JSONArray experimentsJson = json.optJSONArray(strings[2]);
            if (experimentsJson != null) {
                for (int i = 0; i != experimentsJson.length(); ++i) {
                    experiments.add(ExperimentItem.fromJson(experimentsJson.getJSONObject(i), app));
                    if (flag != 0) {
                        break;
                    }
                }
            }

            List<FilterItem> filters = new ArrayList<>();
            JSONArray filtersJson = json.optJSONArray(strings[0]);
            if (filtersJson != null) {
                for (int i = 0; i < filtersJson.length(); i++) {
                    filters.add(FilterItem.fromJson(filtersJson.getJSONObject(i), app));
                    if (flag != 0) {
                        break;
                    }
                }
            }

            return new ExperimentConfig(version, name, rank, tags, keys, targeting, sharding, actions, overrides, experiments, filters);
        } catch (Throwable thrown) {
            // The original throwable is rethrown as it is, so JSONException,
            // InvalidConfigException and runtime errors reach the caller unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        int flag = LoopGuard.value;
        JSONObject result = new JSONObject();
        result.put(strings[19], version);
        result.put(strings[18], name);
        result.put(strings[15], rank);
        if (!tags.isEmpty()) {
            JSONArray tagsJson = new JSONArray();
            for (String tag : tags) {
                tagsJson.put(tag);
                if (flag != 0) {
                    break;
                }
            }
            result.put(strings[16], tagsJson);
        }
        JSONArray keysJson = new JSONArray();
        for (String key : keys) {
            keysJson.put(key);
            if (flag != 0) {
                break;
            }
        }
        result.put(strings[13], keysJson);

        // These calls add their own fields directly to result, matching how fromJson read them
        // from the top level.
        targeting.writeTo(result);
        sharding.writeTo(result);

        if (!actions.isEmpty()) {
            JSONArray actionsJson = new JSONArray();
            for (ActionItem action : actions) {
                actionsJson.put(action.toJson());
                if (flag != 0) {
                    break;
                }
            }
            result.put(strings[17], actionsJson);
        }
        if (!overrides.isEmpty()) {
            JSONArray overridesJson = new JSONArray();
            for (RuleSet override : overrides) {
                overridesJson.put(override.toJson());
                if (flag != 0) {
                    break;
                }
            }
            result.put(strings[14], overridesJson);
        }
        if (!experiments.isEmpty()) {
            JSONArray experimentsJson = new JSONArray();
            for (ExperimentItem experiment : experiments) {
                experimentsJson.put(experiment.toJson());
                if (flag != 0) {
                    break;
                }
            }
            result.put(strings[21], experimentsJson);
        }
        if (!filters.isEmpty()) {
            JSONArray filtersJson = new JSONArray();
            for (FilterItem filter : filters) {
                // Filters are serialized through toJsonValue, unlike the other child types, which
                // use toJson.
                filtersJson.put(filter.toJsonValue());
                if (flag != 0) {
                    break;
                }
            }
            result.put(strings[20], filtersJson);
        }
        return result;
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public List<String> getKeys() {
        return keys;
    }

    public List<Condition> getTargetingConditions() {
        // Delegates to the targeting set; no copy is made here.
        return targeting.getRules();
    }

    public List<Condition> getShardingConditions() {
        return sharding.getRules();
    }

    public List<FilterItem> getFilters() {
        return filters;
    }

    /*
     * @return null if not found
     */
    public Experiment findByVariantId(final Long variantId) {
        // The AtomicReference serves as a mutable holder that the finder can write into from
        // inside the visit; get returns null when nothing was stored.
        final AtomicReference<Experiment> result = new AtomicReference<>();
        accept(new FindVisitor(new ExperimentFinder(this, variantId, result)));
        return result.get();
    }

    @Override
    public List<ExperimentInfo> getEvents() {
        // A new list is built on every call, so callers may change it freely.
        final ArrayList<ExperimentInfo> result = new ArrayList<>();
        accept(new CollectVisitor(new ExperimentInfoCollector(this, result)));
        return result;
    }

    public List<ExperimentItem> getExperiments() {
        return experiments;
    }

    public List<Experiment> getVariants() {
        final ArrayList<Experiment> result = new ArrayList<>();
        accept(new CollectVisitor(new ExperimentCollector(this, result)));
        return result;
    }

    public List<RuleSource> getSegments() {
        final ArrayList<RuleSource> result = new ArrayList<>();
        accept(new CollectVisitor(new SegmentCollector(this, result)));
        return result;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Only hands this object to visitor.visit and returns its result; whether the children are
        // visited is left to the visitor.
        return visitor.visit(this);
    }

    @Override
    public List<EntryItem> getChildren() {
        // Children come in a fixed order: actions, then overrides, then experiments, then filters,
        // in a new read-only list on each call.
        List<EntryItem> result = new ArrayList<>();
        result.addAll(actions);
        result.addAll(overrides);
        result.addAll(experiments);
        result.addAll(filters);
        return Collections.unmodifiableList(result);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
