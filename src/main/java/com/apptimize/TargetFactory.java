package com.apptimize;

import java.util.Iterator;
import java.util.Map;

// Builds and normalizes view path steps
final class TargetFactory {
    private TargetFactory() {
    }

    static AttributeMap create(Class<?> type, String key, Integer index) {
        return ViewPaths.createWithIndex(key, type, null, index);
    }

    // Drops the keys without a value: a step only constrains what it names
    static void normalize(Map<String, Object> values) {
        for (Iterator<Object> it = values.values().iterator(); it.hasNext(); ) {
            if (it.next() == null) {
                it.remove();
            }
        }
    }
}
