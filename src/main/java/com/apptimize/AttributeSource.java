/*
 * Value source that reads its key from a snapshot's values map. It names itself in JSON under the
 * key held in Condition.strings[58], which is the same key Condition.fromJson reads when it
 * creates an AttributeSource.
 */
package com.apptimize;

import java.util.Map;

public class AttributeSource extends ValueSource {
    public AttributeSource(String key) {
        super(key);
    }

    @Override
    String jsonKey() {
        return Condition.strings[58];
    }

    @Override
    Map<String, ?> valuesOf(ConfigSnapshot snapshot) {
        return snapshot.getValues();
    }
}
