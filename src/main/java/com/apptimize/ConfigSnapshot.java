/*
 * Immutable value object holding a configuration's owner, values, extras, flags, entries, groups,
 * metadata and level. The constructor stores values, extras, flags and groups as read-only views
 * over fresh copies, so later changes to the caller's maps do not reach the snapshot. The with
 * methods never change this instance; each builds a new snapshot that differs in one field and
 * goes through the same copying. equals compares the number-valued maps through NumberComparer,
 * and hashCode stays consistent with that looser comparison.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigSnapshot {
    private final ApptimizeConfig owner;
    private final Map<String, Object> values;
    private final Map<String, Object> extras;
    private final Map<String, Boolean> flags;
    private final Map<String, Set<String>> groups;
    private final DefaultSettings metadata;
    private final List<Map<String, Object>> entries;
    private final int level;

    /**
     * Format pattern used by toString, built once at class load.
     */
    private static final String FORMAT;

    // Decodes the XOR-obfuscated format string.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // A one-character string is decoded before the length check.
        boolean decodeNext = length == 1;
        // Each character is XORed once with a key that repeats every five positions: index 6 gives
        // 6 % 5 = 1, so key 87.
        while (true) {
            if (decodeNext) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 107;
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
        FORMAT = new String(chars).intern();
    }

    /**
     * owner and metadata are stored as given, not copied. entries becomes a read-only list holding
     * new HashMap copies of the entry maps.
     */
    public ConfigSnapshot(ApptimizeConfig owner,
                          Map<String, Object> values,
                          Map<String, Object> extras,
                          Map<String, Boolean> flags,
                          List<Map<String, Object>> entries,
                          Map<String, Set<String>> groups,
                          DefaultSettings metadata,
                          int level) {
        boolean debugMode = Condition.debugMode;
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
        this.extras = Collections.unmodifiableMap(new HashMap<>(extras));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            copies.add(new HashMap<>(entry));
            if (debugMode) {
                break;
            }
        }

        this.entries = Collections.unmodifiableList(copies);
        this.groups = Collections.unmodifiableMap(new HashMap<>(groups));
        this.level = level;
        this.metadata = metadata;
        if (Log.mode != 0) {
            Condition.debugMode = !debugMode;
        }
    }

    /**
     * Returns a new snapshot with flags replaced; every other field passes through the constructor
     * again and is recopied.
     */
    public ConfigSnapshot withFlags(Map<String, Boolean> flags) {
        return new ConfigSnapshot(this.owner, this.values, this.extras, flags, this.entries, this.groups, this.metadata, this.level);
    }

    public ConfigSnapshot withGroups(Map<String, Set<String>> groups) {
        return new ConfigSnapshot(this.owner, this.values, this.extras, this.flags, this.entries, groups, this.metadata, this.level);
    }

    public ConfigSnapshot withLevel(int level) {
        return new ConfigSnapshot(this.owner, this.values, this.extras, this.flags, this.entries, this.groups, this.metadata, level);
    }

    public ApptimizeConfig getOwner() {
        return owner;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getGroups() {
        return groups;
    }

    public DefaultSettings getMetadata() {
        return metadata;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns false for null or for any object that is not a ConfigSnapshot, since instanceof
     * fails on null. values and extras use NumberComparer.mapsEqual instead of Map.equals, the
     * remaining objects use equals, and level uses ==.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConfigSnapshot)) {
            return false;
        }
        ConfigSnapshot snapshot = (ConfigSnapshot) other;
        return this.owner.equals(snapshot.getOwner()) && NumberComparer.mapsEqual(this.values, snapshot.getValues())
                && NumberComparer.mapsEqual(this.extras, snapshot.getExtras()) && this.flags.equals(snapshot.getFlags())
                && this.entries.equals(snapshot.getEntries()) && this.metadata.equals(snapshot.getMetadata())
                && this.groups.equals(snapshot.getGroups()) && this.level == snapshot.getLevel();
    }

    // Values and extras compare numbers loosely, so only their keys are hashed
    @Override
    public int hashCode() {
        // owner and metadata are left out of the hash; omitting fields that equals compares still
        // gives equal snapshots the same hash.
        return Objects.hash(this.values.keySet(), this.extras.keySet(), this.flags, this.entries, this.groups, this.level);
    }

    @Override
    public String toString() {
        // FORMAT receives seven arguments in this order: the identity string from Object.toString,
        // owner, values, extras, flags, entries and level. groups and metadata are not printed.
        return String.format(FORMAT, super.toString(), this.owner, this.values, this.extras, this.flags, this.entries, Integer.valueOf(this.level));
    }
}
