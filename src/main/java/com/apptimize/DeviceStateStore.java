/*
 * Tracks per-app state for the identifier from ConditionUtil.getIdentifier() as JSON-array string
 * sets in PreferenceStore, keyed by entries of the strings table, plus two flag files in the cache
 * directory. The constructor turns any flag file it finds into a saved set entry and deletes it,
 * then checks set membership to set isMarked, isOverridden, active and excluded. isStarted and
 * isReady create the flag files for a later construction to find, and start and stop delete them.
 * applyConfig can switch the store active later. log writes through Logger only while active.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-app state (excluded, marked and overridden) in preferences
 * and flag files, and only lets messages be logged while active.
 */
public class DeviceStateStore implements ConfigHandler {
    private static final String TAG;
    /**
     * Preference keys and message text, looked up by position everywhere below, so reordering
     * entries changes which key each call reads or writes.
     */
    private static final String[] strings;

    /**
     * Named from a table prefix, an optional process name and the identifier, inside the cache
     * directory.
     */
    private final File primaryFlagFile;
    private final File secondaryFlagFile;
    /**
     * Fixed at construction from the set under strings[0]; only isEnabled reads it.
     */
    private final boolean excluded;
    /**
     * Guarded by this object's monitor; the constructor, applyConfig and setEnabled write it.
     */
    private boolean active = false;
    private final Context appContext;
    private boolean isOverridden = false;
    private boolean isMarked = false;

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] c = encoded[n].toCharArray();
            for (int i = 0; i < c.length; i++) {
                // The XOR value cycles every five characters by index; for example, index 7 gives
                // 7 % 5 = 2, so that character is XORed with 97.
                switch (i % 5) {
                    case 0: c[i] ^= 103; break;
                    case 1: c[i] ^= 37; break;
                    case 2: c[i] ^= 97; break;
                    case 3: c[i] ^= 27; break;
                    default: c[i] ^= 80; break;
                }
            }
            decoded[n] = (new String(c)).intern();
        }
        strings = decoded;

        TAG = DeviceStateStore.class.getSimpleName();
    }

    /**
     * Constructor
     *
     * @param trueForProcessSpecificFiles determines if process specific files are checked (true) or only base files are checked (false)
     */
    public DeviceStateStore(final Context context, final boolean trueForProcessSpecificFiles) {
        // loadStringSet and saveString read appContext, so it must be assigned before the first
        // load below.
        appContext = context.getApplicationContext();
        // Loaded before the flag files are checked, so an identifier added from a flag file joins
        // the entries already saved.
        final Set<String> debuggingApps = loadStringSet(strings[5]);
        final Set<String> organicApps = loadStringSet(strings[1]);

        String processSuffix = "";
        if (trueForProcessSpecificFiles) {
            final int pid = android.os.Process.myPid();
            final List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(strings[3])).getRunningAppProcesses();
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the current pid against the running processes; if none matches, the
                // suffix stays empty.
                if (process.pid == pid) {
                    processSuffix = process.processName;
                    break;
                }
            }

            processSuffix += "";
        }

        // When trueForProcessSpecificFiles is false the suffix is empty, so every process of the
        // app uses the same file name.
        this.primaryFlagFile = new File(context.getCacheDir(), strings[4] + processSuffix + ConditionUtil.getIdentifier());
        this.secondaryFlagFile = new File(context.getCacheDir(), strings[6] + processSuffix + ConditionUtil.getIdentifier());

        // A file left by an earlier isStarted call is consumed once here: the identifier is added,
        // because the set is a Set, a repeat adds nothing, and the file is deleted.
        if (primaryFlagFile.exists()) {
            // Remember this app, then remove the flag file
            debuggingApps.add(ConditionUtil.getIdentifier());
            saveString(strings[2], new JSONArray(debuggingApps).toString());
            primaryFlagFile.delete();
        }

        if (secondaryFlagFile.exists()) {
            // Remember this app, then remove the flag file
            organicApps.add(ConditionUtil.getIdentifier());
            saveString(strings[9], new JSONArray(organicApps).toString());
            secondaryFlagFile.delete();
        }

        // Read after the saves above, so these lookups see what the flag-file steps just wrote.
        final Set<String> excludedApps = loadStringSet(strings[0]);
        final Set<String> markedApps = loadStringSet(strings[8]);
        final Set<String> organicSet = loadStringSet(strings[7]);

        this.isMarked = markedApps.contains(ConditionUtil.getIdentifier());

        this.isOverridden = organicSet.contains(ConditionUtil.getIdentifier());

        // Start active if either flag is set for this app.
        this.active = isMarked || isOverridden;

        this.excluded = excludedApps.contains(ConditionUtil.getIdentifier());

    }

    @Override
    public void applyConfig(JSONObject config) {
        // A missing key yields an empty set, so nothing gets activated.
        final Set<String> organicDeviceExclusions = readStringSet(config, strings[15]);

        // The finally block still runs the activation check if saving throws, though the exception
        // still propagates to the caller.
        try {
            final Set<String> excludedGuards = readStringSet(config, strings[16]);
            saveString(strings[17], new JSONArray(excludedGuards).toString());
        } finally {
            // If this app is listed, activate it and notify once.
            if (organicDeviceExclusions.contains(ConditionUtil.getIdentifier())) {
                boolean needToNotify = false;
                synchronized (this) {
                    // Read and written under the same lock, so when two calls race only the one
                    // that sees the store inactive notifies.
                    needToNotify = !isInitialized();
                    active = true;
                    isOverridden = true;
                }
                // Apptimize.onActivated runs after the lock is released.
                if (needToNotify) {
                    Apptimize.onActivated();
                }
            }
        }
    }

    /**
     * @return whether this store is active
     */
    @Override
    public synchronized boolean isInitialized() {
        return active;
    }


    /**
     * Sets whether this store is active.
     */
    @Override
    public synchronized void setEnabled(boolean enabled) {
        active = enabled;
    }


    /**
     * Creates the primary flag file.
     *
     * @return false if the file could not be created
     */
    @Override
    public synchronized boolean isStarted() {
        // createNewFile returns false when the file already exists, but that still returns true
        // here; only an IOException gives false.
        try {
            primaryFlagFile.createNewFile();
            return true;
        } catch(IOException ex) {
            return false;
        }
    }

    /**
     * Deletes the primary flag file
     */
    @Override
    public synchronized void start() {
        primaryFlagFile.delete();
    }

    /**
     * Creates the secondary flag file.
     *
     * @return false if the file could not be created
     */
    @Override
    public synchronized boolean isReady() {
        try {
            secondaryFlagFile.createNewFile();
            return true;
        } catch(IOException ex) {
            return false;
        }
    }

    /**
     * Deletes the secondary flag file
     */
    @Override
    public synchronized void stop() {
        secondaryFlagFile.delete();
    }

    @Override
    public synchronized boolean isEnabled() {
        // True only when the app is neither excluded nor active; for example, excluded false and
        // active true gives false.
        return !this.excluded && !this.active;
    }

    @Override
    public void setListener(AppContext callback) {
        final Set<String> failedGuards;
        final Set<String> excludedGuards;
        synchronized (this) {
            // Both sets are fresh copies, so removeAll below changes neither saved preference.
            failedGuards = loadStringSet(strings[12]);
            excludedGuards = loadStringSet(strings[10]);
        }
        // Determine which guards have failed but have not been reported
        failedGuards.removeAll(excludedGuards);
        // Each failed guard is reported, then added to the excluded set, so the same report is not
        // repeated; failed {a, b} and excluded {b} reports [a] and saves {a, b} under strings[11].
        if (!failedGuards.isEmpty()) {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put(strings[13], new JSONArray(failedGuards).toString());
            callback.getReporter().report(ErrorCode.GUARDS_FAILED, attributes);

            excludedGuards.addAll(failedGuards);
            saveString(strings[11], new JSONArray(excludedGuards).toString());
        }
    }

    /**
     * Returns a new mutable set each call. A missing key gives an empty set. On a JSONException,
     * entries added before it stay in the set and the error is only logged.
     */
    private synchronized Set<String> loadStringSet(final String stringKey) {
        final Set<String> stringSet = new HashSet<String>();
        final PreferenceStore prefs = PreferenceStore.getInstance();
        final String savedApps = prefs.getString(appContext, stringKey, null);

        if (savedApps != null) {
            try {
                JSONArray appsArray = new JSONArray(savedApps);
                for (int i = 0; i < appsArray.length(); ++i) {
                    stringSet.add(appsArray.getString(i));
                }
            } catch (JSONException ex) {
                Logger.infoWithException(TAG, strings[14], ex);
            }
        }
        return stringSet;
    }

    /**
     * Synchronized on the same monitor as the flag updates, so preference writes from different
     * methods of this object do not interleave.
     */
    private synchronized void saveString(String stringKey, String value) {
        final PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.setString(appContext, stringKey, value);
    }

    /**
     * Static and unlocked; an element that throws is logged and skipped, and the remaining
     * elements are still read.
     */
    private static Set<String> readStringSet(JSONObject json, String stringKey) {
        final Set<String> stringSet = new HashSet<String>();
        final JSONArray stringArray = json.optJSONArray(stringKey);
        if (stringArray != null) {
            for (int i = 0; i < stringArray.length(); ++i) {
                try {
                    stringSet.add(stringArray.getString(i));
                } catch (JSONException ex) {
                    Logger.infoWithException(TAG, strings[23], ex);
                }
            }
        }
        return stringSet;
    }

    /**
     * Logs a message at the given level while active.
     *
     * @param severity  The level to log at
     * @param logTag    The log tag
     * @param logString The message, appended to a prefix.
     * @return false if inactive and nothing was logged
     */
    @Override
    public boolean log(ApptimizeOptions.LogLevel severity, String logTag, String logString) {
        // Nothing is logged while inactive, and the caller gets false.
        if (!isInitialized()) {
            return false;
        }

        // Overridden takes precedence over marked; when neither is set, the fixed text strings[19]
        // is used as the prefix.
        final String info = isOverridden ? strings[22] + ConditionUtil.getIdentifier() + strings[21]
                : isMarked ? strings[20] + ConditionUtil.getIdentifier() + strings[18]
                : strings[19];
        String msg = info + " " + logString;

        // Any LogLevel not listed here logs nothing but still returns true.
        switch (severity) {
            case VERBOSE:
                Logger.verbose(logTag, msg);
                break;
            case DEBUG:
                Logger.debug(logTag, msg);
                break;
            case INFO:
                Logger.info(logTag, msg);
                break;
            case WARN:
                Logger.warn(logTag, msg);
                break;
            case ERROR:
                Logger.error(logTag, msg);
                break;
        }

        return true;
    }
}
