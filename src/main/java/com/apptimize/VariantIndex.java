/*
 * Static helpers for variable maps. register stores an entry's variable and variant id under its
 * name, replacing any earlier entry of the same name.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class VariantIndex {
    static Map<String, ExperimentVariable> build(ExperimentSnapshot snapshot, Set<String> names) {
        return new HashMap<>();
    }

    static void register(ExperimentEntry entry, Map<String, ExperimentVariable> variables, Map<String, Long> ids) {
        variables.put(entry.name, entry.variable);
        ids.put(entry.name, entry.info.getVariantId());
    }
}
