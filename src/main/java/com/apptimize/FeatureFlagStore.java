/*
 * Holds feature flag results by name, recomputed as a whole by matching filter items against a
 * snapshot.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureFlagStore {
    private Map<String, Boolean> assignments = Collections.emptyMap();

    public synchronized void collectAssignments(List<FilterItem> filters, ConfigSnapshot context) {
        // The results are built in a new map and swapped in at once, so readers see either the old
        // set or the new one; a repeated name keeps the last result.
        Map<String, Boolean> flags = new HashMap<>();
        for (FilterItem filter : filters) {
            flags.put(filter.getName(), filter.matches(context));
        }
        assignments = Collections.unmodifiableMap(flags);
    }

    public synchronized Map<String, Boolean> getAssignments() {
        return assignments;
    }
}
