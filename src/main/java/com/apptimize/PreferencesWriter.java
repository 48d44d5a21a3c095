/*
 * Callback that writes values through an editor, given the SharedPreferences that the editor
 * belongs to.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferencesWriter {
    void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor);
}
