/*
 * Holds four fixed integer settings in a JSONObject and hands them out as a map of strings. The
 * key names come from a string table that the static initializer fills before anything else in the
 * class runs. The constructor writes the values 0, 16, 48 and 80 under four of those keys, and one
 * shared instance is created at class load. getBindingPoints reads the entries back, turning each
 * number into its text form.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultSettings extends JSONObject {
    /**
     * Five entries: index 0 is the log message for a failed put, and indexes 1 to 4 are the
     * setting keys written by the constructor.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        // Each pass of the outer loop turns the current text into an interned string and stores it
        // at index, then the switch picks the next slot: the starting case -1 falls to default and
        // fills slot 0, cases 0, 1 and 2 fill slots 1 to 3, and case 3 fills slot 4 and publishes
        // the array to STRINGS.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        outer: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        // The XOR key cycles through five values by character position, so
                        // position 7 uses the same key as position 2.
                        switch (position % 5) {
                            case 0:
                                key = 11;
                                break;
                            case 1:
                                key = 95;
                                break;
                            case 2:
                                key = 42;
                                break;
                            case 3:
                                key = 127;
                                break;
                            default:
                                key = 89;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int remaining = limit;
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            STRINGS = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    DefaultSettings() {
        // If any put throws JSONException, the remaining puts are skipped, entries already written
        // stay, and the error is only logged.
        try {
            this.put(STRINGS[3], 0);
            this.put(STRINGS[2], 16);
            this.put(STRINGS[1], 48);
            this.put(STRINGS[4], 80);
        } catch (JSONException e) {
            Logger.error(LogTags.TAG, STRINGS[0], e);
        }
    }

    /**
     * Static initializers run in source order, so STRINGS is already filled when this constructor
     * reads it; moving this line above the static block would hand the constructor a null table.
     */
    static final DefaultSettings instance = new DefaultSettings();

    /**
     * Builds a fresh HashMap on each call, so callers can change it without touching the settings;
     * optString renders each int as text, e.g. 48 becomes "48", and the order follows
     * JSONObject.keys().
     */
    Map<String, String> getBindingPoints() {
        Map<String, String> bindingPoints = new HashMap<>();
        for (Iterator<String> keys = keys(); keys.hasNext();) {
            String key = keys.next();
            bindingPoints.put(key, optString(key));
        }
        return bindingPoints;
    }
}
