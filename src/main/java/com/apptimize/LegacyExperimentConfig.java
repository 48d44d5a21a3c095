/*
 * Parses and validates a version-3 experiment config from JSON at construction: scalar fields, a
 * non-empty tag list, condition lists and optional extra actions. toJson writes the parsed parts
 * back out, and getEvents gathers the ExperimentInfo records reachable from conditions and extras.
 * getRank and getKeys expose the priority and the tags. Any parse failure escapes the constructor
 * as the original exception, unwrapped.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyExperimentConfig extends ExperimentBase {
    private final int version;
    private final String name;
    private final int priority;
    private final List<String> tags = new ArrayList<String>();
    private final List<LegacyCondition> rules = new ArrayList<LegacyCondition>();
    private final List<LegacyAction> extras;

    protected LegacyExperimentConfig(JSONObject json, AppContext host) {
        // Settings.breakLoops is read once so every loop below sees the same value; when it is
        // true, each loop keeps only its first element.
        boolean breakLoops = Settings.breakLoops;
        try {
            version = json.getInt(strings[8]);
            // Only version 3 is accepted and anything else raises InvalidConfigException; a
            // missing or non-integer field makes getInt throw JSONException.
            if (version != 3) {
                throw new InvalidConfigException(strings[9]);
            }
            name = json.getString(strings[11]);
            // Besides a missing field, which makes getString throw, an empty name is also
            // rejected.
            if (name == null || "".equals(name)) {
                throw new InvalidConfigException(strings[5]);
            }
            priority = json.getInt(strings[12]);

            {
                JSONArray jaTags = json.getJSONArray(strings[7]);
                for (int i = 0; i != jaTags.length(); ++i) {
                    String tag = jaTags.getString(i);
                    // Every tag must be non-empty, and the array must hold at least one tag, or
                    // InvalidConfigException is raised.
                    if (tag == null || "".equals(tag)) {
                        throw new InvalidConfigException(strings[4]);
                    }
                    tags.add(tag);
                    if (breakLoops) {
                        break;
                    }
                }
                if (tags.size() == 0) {
                    throw new InvalidConfigException(strings[10]);
                }
            }

            // The first condition list is required, since getJSONArray throws when it is absent. A
            // second list, checked for presence first, is appended after it, so rule order is the
            // first list and then the second.
            parseConditions(rules, json, strings[2], host);
            if (json.has(strings[0])) {
                parseConditions(rules, json, strings[1], host);
            }

            extras = new ArrayList<LegacyAction>();
            // Extras are optional and without them the list stays empty; each element must be a
            // JSON object, which is parsed into a LegacyAction.
            if (json.has(strings[6])) {
                JSONArray jaExtras = json.getJSONArray(strings[3]);
                for (int i = 0; i < jaExtras.length(); ++i) {
                    LegacyAction action = LegacyAction.fromJson(jaExtras.getJSONObject(i));
                    extras.add(action);
                    if (breakLoops) {
                        break;
                    }
                }
            }
            if (Logger.counter != 0) {
                Settings.breakLoops = !breakLoops;
            }
        } catch (Throwable thrown) {
            // Rethrowing through sneakyThrow lets a checked JSONException leave the constructor
            // unchanged without a throws clause. The throw keyword tells the compiler the catch
            // never completes, so the final fields count as assigned.
            throw sneakyThrow(thrown);
        }
    }

    private static void parseConditions(List<LegacyCondition> rules, JSONObject json, String key, AppContext host) throws JSONException {
        boolean breakLoops = Settings.breakLoops;
        // Conditions are appended in array order to the caller's list, so repeated calls
        // accumulate into the same rules.
        JSONArray jaConditions = json.getJSONArray(key);
        for (int i = 0; i != jaConditions.length(); ++i) {
            LegacyCondition condition = LegacyCondition.fromJson(jaConditions.getJSONObject(i), host);
            rules.add(condition);
            if (breakLoops) {
                break;
            }
        }
    }

    public static LegacyExperimentConfig fromJson(JSONObject json, AppContext host) {
        return new LegacyExperimentConfig(json, host);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        boolean breakLoops = Settings.breakLoops;
        JSONObject data = new JSONObject();
        // Rebuilds an object from the parsed fields, writing each condition and extra as the raw
        // JSON it was parsed from.
        data.put(strings[14], version);
        data.put(strings[18], name);
        data.put(strings[15], priority);

        JSONArray jaTags = new JSONArray();
        for (String tag : tags) {
            jaTags.put(tag);
            if (breakLoops) {
                break;
            }
        }
        data.put(strings[17], jaTags);

        JSONArray jaConditions = new JSONArray();
        for (LegacyCondition condition : rules) {
            jaConditions.put(condition.toJson());
            if (breakLoops) {
                break;
            }
        }
        data.put(strings[13], jaConditions);

        JSONArray jaExtras = new JSONArray();
        for (LegacyAction extra : extras) {
            jaExtras.put(extra.toJson());
            if (breakLoops) {
                break;
            }
        }
        data.put(strings[16], jaExtras);

        return data;
    }

    @Override
    public List<ExperimentInfo> getEvents() {
        boolean breakLoops = Settings.breakLoops;
        List<ExperimentInfo> referenced = new ArrayList<ExperimentInfo>();

        // Records are collected per condition, list Settings first and then the single Settings,
        // and only from Settings that implement ListProvider. Every holder they yield must be a
        // Holder, or the cast throws ClassCastException.
        for (LegacyCondition condition : getRules()) {
            for (Settings rule : condition.settingsList()) {
                if (rule instanceof ListProvider) {
                    Iterator<?> iterator = ((ListProvider) rule).holders().iterator();
                    while (iterator.hasNext()) {
                        referenced.addAll(((Holder) iterator.next()).content.records);
                        if (breakLoops) {
                            break;
                        }
                    }
                }
                if (breakLoops) {
                    break;
                }
            }
            // settings() may be null, and null fails instanceof, so conditions without one are
            // skipped here.
            Settings rule = condition.settings();
            if (rule instanceof ListProvider) {
                Iterator<?> iterator = ((ListProvider) rule).holders().iterator();
                while (iterator.hasNext()) {
                    referenced.addAll(((Holder) iterator.next()).content.records);
                    if (breakLoops) {
                        break;
                    }
                }
            }
            if (breakLoops) {
                break;
            }
        }

        // Extras contribute their payload entries after all conditions, so the result lists
        // conditions first and then extras, with duplicates kept.
        for (LegacyAction action : extras) {
            referenced.addAll(action.payload.entries);
            if (breakLoops) {
                break;
            }
        }

        return referenced;
    }

    @Override
    public int getRank() {
        return priority;
    }

    @Override
    public List<String> getKeys() {
        // Callers get a read-only view, and the tags list itself is filled only in the
        // constructor.
        return Collections.unmodifiableList(tags);
    }

    public List<LegacyCondition> getRules() {
        return Collections.unmodifiableList(rules);
    }

    // rethrows any throwable without requiring it to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String[] strings;

    // decodes the XOR-obfuscated string table
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // The table is built at class initialisation, before any constructor or toJson call reads
        // it. Each char is XORed with one of five values chosen by position mod 5, so position 8
        // uses 123.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 123;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
