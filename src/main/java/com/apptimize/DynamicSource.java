/*
 * Value source that reads its values from the snapshot's groups.
 */
package com.apptimize;

import java.util.Map;

public class DynamicSource extends ValueSource {
    public DynamicSource(String key, AppContext context) {
        super(key);
    }

    @Override
    String jsonKey() {
        return Condition.strings[63];
    }

    @Override
    Map<String, ?> valuesOf(ConfigSnapshot snapshot) {
        return snapshot.getGroups();
    }
}
