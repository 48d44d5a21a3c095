/*
 * Reads a stored id from preferences, puts a new random UUID into the editor when none exists, and
 * publishes the id through a shared reference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class DeviceIdWriter implements PreferencesWriter {
    final AtomicReference<String> ref;
    final String key;

    DeviceIdWriter(AtomicReference<String> ref, String key) {
        this.ref = ref;
        this.key = key;
    }

    @Override
    public void writePreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            // Nothing here commits the editor, so a new id is saved only if the editor is applied
            // afterwards.
            editor.putString(key, value);
        }
        ref.set(value);
    }
}
