/*
 * A ValueSource tagged with Condition.strings[64] that reads its values from the snapshot's flags
 * map; getKey exposes the inherited key field.
 */
package com.apptimize;

import java.util.Map;

public class KeySource extends ValueSource {
    public KeySource(String key) {
        super(key);
    }

    public String getKey() {
        return key;
    }

    @Override
    String jsonKey() {
        return Condition.strings[64];
    }

    @Override
    Map<String, ?> valuesOf(ConfigSnapshot snapshot) {
        return snapshot.getFlags();
    }
}
