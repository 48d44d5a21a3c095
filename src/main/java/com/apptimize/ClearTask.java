package com.apptimize;

import android.content.SharedPreferences;

class ClearTask implements PreferencesWriter {
    final PreferenceStore store;

    ClearTask(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
