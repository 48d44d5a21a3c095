/*
 * Gives process-wide access to Android SharedPreferences, running every read and write through
 * runLocked inside a StorageGuard. init creates the single instance once, and getInstance returns
 * it or null before init. Getters hand a task an AtomicReference preset to the default and return
 * whatever it holds afterwards; setters and clear wrap a PreferencesWriter and go through edit. A
 * NoopGuard is used until initGuard installs a FileGuard in the application's files directory.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    private static PreferenceStore instance = null;

    /**
     * Not synchronized; once an instance exists, later calls are ignored, so the first host passed
     * stays.
     */
    public static void init(AppContext host) {
        if (instance == null) {
            instance = new PreferenceStore(host);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private static final String TAG = PreferenceStore.class.getSimpleName();

    private AppContext host = null;
    private StorageGuard guard;

    private PreferenceStore(AppContext host) {
        this.host = host;
        this.guard = new NoopGuard();
    }

    @SuppressWarnings("deprecation")
    SharedPreferences openPreferences(Context context) {
        int flags = 0;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            // extra mode flag only on API 11 and above
            flags |= Context.MODE_MULTI_PROCESS;
        }

        // The file name joins a table string with the package name, so each application gets its
        // own preferences file.
        return context.getSharedPreferences(strings[1] + context.getPackageName(), flags);
    }

    public synchronized boolean getBoolean(final Context context, final String key, boolean defValue) {
        final Context applicationContext = context.getApplicationContext();
        // valueRef starts at the default, so when acquiring the guard fails and the task never
        // runs, callers still receive defValue.
        final AtomicReference<Boolean> valueRef = new AtomicReference<Boolean>(defValue);
        runLocked(new GetBooleanTask(this, valueRef, applicationContext, key, defValue));
        return valueRef.get();
    }

    public synchronized void setBoolean(final Context context, final String key, final boolean value) {
        edit(context.getApplicationContext(), new BooleanPrefWriter(this, key, value));
    }

    public synchronized long getLong(final Context context, final String key, final long defValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Long> valueRef = new AtomicReference<Long>(defValue);
        runLocked(new GetLongTask(this, valueRef, applicationContext, key, defValue));
        return valueRef.get();
    }

    public synchronized void setLong(final Context context, final String key, final long value) {
        edit(context.getApplicationContext(), new LongPrefWriter(this, key, value));
    }

    public synchronized String getString(final Context context, final String key, final String defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> valueRef = new AtomicReference<String>(defaultValue);
        runLocked(new GetStringTask(this, valueRef, applicationContext, key, defaultValue));
        return valueRef.get();
    }

    public synchronized void setString(final Context context, final String key, final String value) {
        edit(context.getApplicationContext(), new StringPrefWriter(this, key, value));
    }

    public synchronized void edit(Context context, PreferencesWriter prefsWriter) {
        // Any Context may be passed in; only its application context reaches the task.
        Context applicationContext = context.getApplicationContext();
        runLocked(new PreferencesEditRunnable(this, applicationContext, prefsWriter));
    }

    public synchronized void clear(Context applicationContext) {
        edit(applicationContext.getApplicationContext(), new ClearPrefsWriter(this));
    }

    /**
     * Replaces the storage guard with a file-backed one in the application's files directory.
     * @param applicationContext application context used to find paths
     */
    public void initGuard(Context applicationContext) {
        // The guard file sits in the private files directory under the first table string; every
        // later runLocked call uses this guard.
        File fileDir = applicationContext.getFilesDir();
        File file = new File(fileDir, strings[0]);
        this.guard = new FileGuard(file);
    }

    // runs the task while the storage guard is held; I/O failures are logged
    private void runLocked(Runnable runnable) {
        // release runs in finally, so the guard is freed even if the task throws; an IOException
        // from acquire or release is only logged, and a failed acquire skips the task, so writes
        // do not happen and reads return their defaults.
        try {
            guard.acquire();
            try {
                runnable.run();
            } finally {
                guard.release();
            }
        } catch (IOException e) {
            Logger.logException(TAG, strings[2], e);
        }
    }

    private static final String[] strings;

    // decodes the XOR-obfuscated string table
    static {
        // Each entry is XORed character by character with a key that repeats every five positions
        // and interned; instance is also reset to null during class initialization, before any
        // init call.
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 50;
                        break;
                    default:
                        key = 17;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        instance = null;
    }
}
