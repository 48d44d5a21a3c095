/*
 * Puts one long value under one key into a SharedPreferences editor. The value is stored only once
 * that editor is committed or applied elsewhere.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPrefWriter implements PreferencesWriter {
    final String key;
    final long value;

    LongPrefWriter(PreferenceStore store, String key, long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
