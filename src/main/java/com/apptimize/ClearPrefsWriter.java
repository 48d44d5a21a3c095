/*
 * Preference writer that clears every entry through the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearPrefsWriter implements PreferencesWriter {
    ClearPrefsWriter(PreferenceStore store) {
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // SharedPreferences.Editor performs a clear before any puts when the edit is committed,
        // whatever order the calls were made in.
        editor.clear();
    }
}
