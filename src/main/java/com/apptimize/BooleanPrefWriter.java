/*
 * Preference writer that stages one boolean under a fixed key in the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PreferencesWriter {
    final String key;
    final boolean value;

    BooleanPrefWriter(PreferenceStore store, String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Only stages the change; it takes effect when whoever owns the editor commits or applies
        // it.
        editor.putBoolean(key, value);
    }
}
