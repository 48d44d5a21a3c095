/*
 * Accepts an attribute only when the config scope yields no unqualified key for its name.
 */
package com.apptimize;

import java.util.Map;

class DefaultFilter implements AttributeFilter {
    @Override
    public boolean accepts(Map.Entry<String, Object> entry) {
        return AttributeScope.CONFIG.getUnqualifiedKey(entry.getKey()) == null;
    }
}
