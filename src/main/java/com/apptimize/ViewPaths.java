package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Root path steps: the tracked class, the class it belongs to and an optional index
final class ViewPaths {
    private ViewPaths() {
    }

    static AttributeMap create(String key, Class<?> type, Class<?> scope) {
        return createWithIndex(key, type, scope, null);
    }

    static AttributeMap createWithIndex(String key, Class<?> type, Class<?> scope, Integer index) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("class", type.getName());
        values.put("scope", scope == null ? null : scope.getName());
        values.put("key", key);
        values.put("index", index);
        TargetFactory.normalize(values);
        return new AttributeMap(values);
    }
}
