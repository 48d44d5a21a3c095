/*
 * Compares numbers, and maps holding numbers, by numeric value rather than by boxed type, so an
 * Integer 1 and a Long 1 count as equal. Map comparison checks the sizes first. It then tests
 * every key of the first map against the second map, using this same number-aware value check.
 */
package com.apptimize;

import java.util.Map;

final class NumberComparer {
    static boolean areEqual(Number a, Number b) {
        // If either side is a Double or Float, both are compared as doubles, so 1 and 1.0 match.
        // Otherwise both are compared as longs, so 3 and 3L match.
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return a.doubleValue() == b.doubleValue();
        }
        return a.longValue() == b.longValue();
    }

    static boolean areEqual(Map<?, ?> a, Map<?, ?> b) {
        return mapsEqual(a, b);
    }

    static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b) {
        // Two nulls are equal; a null map against a non-null map is not.
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<?, ?> entry : a.entrySet()) {
            // containsKey is checked first, so a key missing from b is not taken for a key that b
            // maps to null.
            if (!b.containsKey(entry.getKey()) || !valuesMatch(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    static boolean valuesMatch(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return areEqual((Number) a, (Number) b);
        }
        return a == null ? b == null : a.equals(b);
    }
}
