/*
 * Holds a rule set made of a FilterSet and an ActionSet of conditions, a name, an optional
 * timestamp and an ordered list of Action entries, and converts it to and from JSON. fromJson
 * builds each part from a single JSON object and reads the entries from two arrays in a fixed
 * order. The constructor then copies the timestamp onto every attribute of each ChainedAction. The
 * getters expose filter and target rules for RuleSource, and the visitor support treats the
 * entries as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named set of filter and target rules together with its {@link com.apptimize.Action} entries.
 */
public class RuleSet implements RuleSource, Describable, EntryItem{

    /**
     * The entries list is kept as given, without copying, and must be non-null for the loop below.
     */
    public RuleSet(FilterSet filters, ActionSet actions, String name, Long timestamp, List<? extends Action> entries) {
        this.conditions = filters;
        this.actionSet = actions;
        this.name = name;
        this.timestamp = timestamp;
        this.entries = entries;

        // Pass the timestamp on to the attributes of every chained action
        for (Action action : entries) {
            // The timestamp is passed even when it is null, so the attributes of chained actions
            // then receive null as well.
            if (action instanceof ChainedAction) {
                for (Attribute at : ((ChainedAction) action).getAttributeGroup().attributes) {
                    at.setTimestamp(timestamp);
                }
            }
        }
    }

    public static RuleSet fromJson(JSONObject json, AppContext context) throws JSONException {
        FilterSet filters = FilterSet.fromJson(json, context);
        ActionSet actions = ActionSet.fromJson(json, context);
        String name = json.optString(strings[6]);
        // optString yields an empty string for a missing key, so a missing or empty name falls
        // back to strings[8].
        if (name == null || "".equals(name)) {
            name = strings[8];
        }
        // -1 marks an absent key, so a stored value of -1 also becomes null, just like a missing
        // one.
        Long timestamp = json.optLong(strings[4], -1L);
        if (timestamp.longValue() == -1L) {
            timestamp = null;
        }
        return new RuleSet(filters,
                actions,
                name,
                timestamp,
                convertArraysToList(json, context));
    }

    private static List<Action> convertArraysToList(final JSONObject json, final AppContext context) throws JSONException {
        final List<Action> entryArray = new ArrayList<>();
        // Entries from the strings[7] array come before those from strings[5], and the list keeps
        // that order; either array may be absent.
        addEntries(entryArray, json, strings[7], context);
        addEntries(entryArray, json, strings[5], context);
        return entryArray;
    }

    private static void addEntries(final List<Action> entryArray, final JSONObject json, final String arrayKey, final AppContext context) throws JSONException {
        // optJSONArray returns null for a missing or non-array value, which skips that array. A
        // non-object element makes getJSONObject throw a JSONException, which propagates out of
        // fromJson.
        final JSONArray remoteActionArray = json.optJSONArray(arrayKey);
        if (remoteActionArray != null) {
            for (int i = 0; i != remoteActionArray.length(); ++i) {
                entryArray.add(Action.fromJson(remoteActionArray.getJSONObject(i), context));
            }
        }
    }

    /**
     * The name is written only when it differs from strings[1], the timestamp only when it is set,
     * and the entries array only when it is non-empty. Otherwise the object holds only what
     * conditions and actionSet write.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        conditions.writeTo(json);
        actionSet.writeTo(json);
        if (!name.equals(strings[1])) {
            json.put(strings[2], name);
        }
        if (timestamp != null) {
            // The cast unboxes the Long, so put stores a long value.
            json.put(strings[3], (long)timestamp);
        }

        if (!entries.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (Action entry : entries) {
                arr.put(entry.toJson());
            }
             json.put(strings[0], arr);
        }
        return json;
    }

    @Override
    public List<Condition> getFilterRules() {
        return conditions.getRules();
    }

    @Override
    public List<Condition> getTargetRules() {
        return actionSet.getRules();
    }

    public List<? extends Action> getEntries() {
        return entries;
    }

    /**
     * Gets the RuleSet's name.
     * <p/>
     * If the JSON had none, it is set to RuleSet.strings[8].
     *
     * @return The name of this RuleSet
     */
    public String getName() {
        return name;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public JSONArray toFilterJson(ConfigSnapshot context) {
        // Passes the filter rules through Condition.filterMatching, and toTargetJson passes the
        // same filter rules through filterNonMatching; neither method uses the ActionSet rules.
        return Condition.toJsonArrayForTarget(Condition.filterMatching(getFilterRules(), context), context);

    }

    @Override
    public JSONArray toTargetJson(ConfigSnapshot context) {
        return Condition.toJsonArrayForTarget(Condition.filterNonMatching(getFilterRules(), context), context);
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Returns whatever the visitor returns for this rule set; the children are not visited
        // here.
        return visitor.visit(this);
    }

    @Override
    public List<EntryItem> getChildren() {
        // The entries are copied into a new list before wrapping, so later changes to entries do
        // not appear in the returned list and callers cannot modify it.
        return Collections.unmodifiableList(new ArrayList<EntryItem>(getEntries()));
    }

    private FilterSet conditions;
    private ActionSet actionSet;

    private String name;
    private Long timestamp;
    private List<? extends Action> entries;

    private static final String[] strings;

    static {
        String[] encryptedStrings = new String[]{
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };
        int s = 0;
        // Uses the same per-char XOR as the other tables, with masks 103, 26, 35, 114 and 95
        // chosen by index mod 5; for example, index 3 uses mask 114.
        for (String e : encryptedStrings) {
            char[] chars = e.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[i] ^= mask;
            }
            encryptedStrings[s++] = new String(chars).intern();
        }
        strings = encryptedStrings;
    }
}
