/*
 * Static helpers used by condition code: a shared identifier, the Android release string, a count
 * of non-null arguments, a typed copy of a map, and a stack trace rendered as text.
 */
package com.apptimize;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

final class ConditionUtil {
    /**
     * Holds null until something assigns it, and getIdentifier returns it as it is.
     */
    static String identifier;

    static String getIdentifier() {
        return identifier;
    }

    static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Example: countNonNull(a, null, b) gives 2, and a call with no arguments gives 0.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    static <T> Map<String, T> castValues(Map<String, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // type.cast throws ClassCastException at the first value of the wrong type, so no
            // partial map is returned; null values are copied as null.
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    static String describe(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
