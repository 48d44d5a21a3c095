/*
 * Puts one fixed string key and value into the given SharedPreferences editor, reading neither
 * prefs nor store, and leaves applying the edit to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PreferencesWriter {

    final PreferenceStore store;
    final String key;
    final String value;

    StringPrefWriter(PreferenceStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(this.key, value);
    }
}
