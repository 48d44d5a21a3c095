/*
 * Value source that reads its key from the snapshot's extras and compares case-sensitively.
 */
package com.apptimize;

import java.util.Map;

public class VersionSource extends ValueSource {
    public VersionSource(String key) {
        super(key);
    }

    @Override
    String jsonKey() {
        return Condition.strings[62];
    }

    @Override
    Map<String, ?> valuesOf(ConfigSnapshot snapshot) {
        return snapshot.getExtras();
    }

    @Override
    public boolean isCaseSensitive(ConfigSnapshot snapshot) {
        return true;
    }
}
