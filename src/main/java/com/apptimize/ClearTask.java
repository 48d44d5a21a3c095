package com.apptimize;

import android.content.SharedPreferences;

class ClearTask implements PreferencesWriter {
    ClearTask(PreferenceStore store) {
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
