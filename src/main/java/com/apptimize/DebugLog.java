/*
 * Logs debug messages under this class's tag; logValue appends the number, printing null when it
 * is absent.
 */
package com.apptimize;

final class DebugLog {
    private static final String TAG = DebugLog.class.getSimpleName();

    private DebugLog() {
    }

    static void log(String message) {
        Log.debug(TAG, message);
    }

    static void logValue(String message, Long value) {
        Log.debug(TAG, message + value);
    }
}
