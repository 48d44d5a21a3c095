/*
 * Static helpers that write analytics messages to the verbose log under this class's tag; logView
 * and logChange append the view or the change to the message.
 */
package com.apptimize;

import android.view.View;

final class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    private Analytics() {
    }

    static void record(String event) {
        Log.verbose(TAG, event);
    }

    static void logView(String message, View view) {
        Log.verbose(TAG, message + " " + view);
    }

    static void logChange(String message, StateChange change) {
        Log.verbose(TAG, message + change);
    }
}
