package com.apptimize;

import android.content.SharedPreferences;

class SetBooleanTask implements PreferencesWriter {
    final String key;
    final boolean value;

    SetBooleanTask(PreferenceStore store, String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
