/*
 * Turns a stored JSON configuration into an ExperimentState. loadConfig reads the raw string
 * inside a read transaction, parses it, and passes it to buildConfig. buildConfig builds an
 * ExperimentSnapshot, gathers variant names, builds a VariantIndex from them, and then fills the
 * variable, experiment-id and variant-id collections from the experiments object. Missing,
 * unparsable or rejected data on that path ends in a logged message and a null result, not an
 * exception. extractConfig separately pulls a nested config object out of a server response.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    private static final String TAG;
    /**
     * Filled once at class load; each use reads one fixed slot, either as a JSON key or as a log
     * message.
     */
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] table = new String[13];
        String[] encoded = {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int length = chars.length;
            int index = 0;
            // A one-character string is decoded before the length check.
            boolean decodeNext = length == 1;
            // Alternates between a bounds check and decoding one character, so each character is
            // XORed exactly once, in order, and the loop ends once index reaches length.
            while (true) {
                if (decodeNext) {
                    int key;
                    // The key cycles with period five: index 7 gives 7 % 5 = 2, so key 59, and
                    // index 10 wraps back to case 0, key 42.
                    switch (index % 5) {
                        case 0:
                            key = 42;
                            break;
                        case 1:
                            key = 13;
                            break;
                        case 2:
                            key = 59;
                            break;
                        case 3:
                            key = 86;
                            break;
                        default:
                            key = 7;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                    decodeNext = false;
                    continue;
                }
                if (length <= index) {
                    break;
                }
                decodeNext = true;
            }
            table[slot] = new String(chars).intern();
        }
        strings = table;
        TAG = ConfigParser.class.getSimpleName();
    }

    /**
     * Reads the string under slot 0 and parses it. end() runs even if getString throws, and that
     * exception then propagates without setSuccessful being called. Returns null when nothing is
     * stored or the text is not a JSON object, and warns only in the second case.
     */
    static JSONObject loadConfigFromStore(ConfigStore store) {
        ReadTransaction transaction = store.beginRead();
        String stored;
        try {
            stored = transaction.getString(ConfigParser.strings[0]);
            transaction.setSuccessful();
        } finally {
            transaction.end();
        }

        if (stored == null) {
            return null;
        }

        try {
            return new JSONObject(stored);
        } catch (JSONException e) {
            Log.logWarning(ConfigParser.TAG, ConfigParser.strings[1]);
            return null;
        }
    }

    /**
     * Returns the nested object under slot 7, or null when the response is null, the key is absent
     * or its value is not an object; the info message is logged only on success.
     */
    public static JSONObject extractConfig(JSONObject responseJson) {
        JSONObject config = null;
        if (responseJson != null) {
            config = responseJson.optJSONObject(ConfigParser.strings[7]);
            if (config != null) {
                Log.logInfo(ConfigParser.TAG, ConfigParser.strings[8]);
            }
        }

        return config;
    }

    /**
     * Catching Exception here also covers the JSONException thrown for a missing snapshot object
     * or a mismatched experiment key, so callers only need to handle null.
     */
    public static ExperimentState loadConfig(ConfigStore store, AppContext context) {
        JSONObject stored = loadConfigFromStore(store);
        if (stored == null) {
            Log.logInfo(TAG, strings[5]);
            return null;
        }

        Log.logInfo(TAG, strings[6]);

        try {
            return buildConfig(stored, context);
        } catch (Exception e) {
            Log.logWarning(TAG, strings[4]);
            return null;
        }
    }

    private static ExperimentState buildConfig(JSONObject baseJson, AppContext context) throws JSONException {
        // getJSONObject throws when the snapshot object is missing, and loadConfig turns that into
        // null. A snapshot whose config is not a LegacyExperimentConfig yields null without any
        // error.
        ExperimentSnapshot snapshot = ExperimentSnapshot.fromJson(baseJson.getJSONObject(strings[12]), context);
        if (!(snapshot.getConfig() instanceof LegacyExperimentConfig)) {
            return null;
        }

        HashMap<String, ExperimentVariable> variables = new HashMap<>();
        HashMap<String, Long> experimentIds = new HashMap<>();
        HashSet<Long> ids = new HashSet<>();
        Set<String> variantNames = parseVariantNames(baseJson, snapshot);
        ArrayList list = new ArrayList<>();
        Map index = VariantIndex.build(snapshot, variantNames);
        parseExperiments(baseJson, variables, experimentIds, ids);
        return new ExperimentState(snapshot, variables, index, experimentIds, ids, variantNames, list);
    }

    private static void parseExperiments(
            JSONObject root,
            Map<String, ExperimentVariable> variables,
            Map<String, Long> experimentIds,
            Set<Long> variantIds) throws JSONException {
        boolean flag = Settings.active;
        JSONObject experiments = root.optJSONObject(ConfigParser.strings[3]);
        if (experiments == null) {
            return;
        }

        Iterator keys = experiments.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            ExperimentEntry entry = ExperimentEntry.fromJson(experiments.getJSONObject(key));
            // Each map key must equal the name inside its entry. One mismatch throws and discards
            // the whole configuration, because the partly filled collections are never returned.
            if (!key.equals(entry.name)) {
                throw new JSONException(strings[2]);
            }

            variantIds.add(entry.info.getVariantId());
            VariantIndex.register(entry, variables, experimentIds);
            if (flag) {
                break;
            }
        }
    }

    private static Set<String> parseVariantNames(JSONObject root, ExperimentSnapshot snapshot) throws JSONException {
        boolean flag = Settings.active;
        Set<String> names = new HashSet<>();
        // Without an explicit name list, the names come from the rule names of the snapshot's
        // legacy config. buildConfig only calls this method after confirming that the config is a
        // LegacyExperimentConfig.
        if (!root.has(ConfigParser.strings[11])) {
            ExperimentBase config = snapshot.getConfig();
            if (config instanceof LegacyExperimentConfig) {
                Iterator conditions = ((LegacyExperimentConfig) config).getRules().iterator();
                while (conditions.hasNext()) {
                    names.add(((LegacyCondition) conditions.next()).getName());
                    if (flag) {
                        break;
                    }
                }
            }

            return names;
        }

        JSONArray array = root.getJSONArray(ConfigParser.strings[10]);
        int index = 0;
        while (index < array.length()) {
            String name = array.getString(index);
            // A null or empty name rejects the whole list; duplicate names are merged by the set.
            if (name == null || "".equals(name)) {
                throw new ConfigException(ConfigParser.strings[9]);
            }

            names.add(name);
            index++;
            if (flag) {
                break;
            }
        }

        return names;
    }
}
