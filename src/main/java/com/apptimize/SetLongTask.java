package com.apptimize;

import android.content.SharedPreferences;

class SetLongTask implements PreferencesWriter {
    final PreferenceStore store;
    final String key;
    final long value;

    SetLongTask(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
