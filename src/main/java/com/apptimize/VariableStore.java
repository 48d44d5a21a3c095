/*
 * Process-wide registry of variables by name. One name can hold several variables, kept in
 * registration order, and all access is synchronized on the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VariableStore {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    private VariableStore() {
    }

    static synchronized void register(String name, ApptimizeVar variable) {
        List<ApptimizeVar> named = variables.get(name);
        // The first registration of a name creates that name's list.
        if (named == null) {
            named = new ArrayList<ApptimizeVar>();
            variables.put(name, named);
        }
        named.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // Copies the map and each list, so callers can't change the registry and don't see later
        // registrations.
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
