/*
 * A ValueSource tagged with Condition.strings[51] whose values come from the snapshot's extras
 * map.
 */
package com.apptimize;

import java.util.Map;

public class LiteralSource extends ValueSource {
    public LiteralSource(String key) {
        super(key);
    }

    @Override
    String jsonKey() {
        return Condition.strings[51];
    }

    @Override
    Map<String, ?> valuesOf(ConfigSnapshot snapshot) {
        return snapshot.getExtras();
    }
}
