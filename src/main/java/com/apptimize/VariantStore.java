/*
 * Rebuilds the map from scratch on each update and swaps it in whole, so getGroups returns either
 * the old map or the new one, never a half-built one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// The variant names of each experiment of the config in force, by experiment name
public class VariantStore implements UpdateListener {
    private Map<String, Set<String>> groups = Collections.emptyMap();

    public synchronized void setSessionProvider(SessionSource sessionProvider) {
    }

    public UpdateListener getUpdateListener() {
        return this;
    }

    @Override
    public synchronized void onUpdate(ExperimentBase config) {
        Map<String, Set<String>> next = new HashMap<>();
        // A config that is not an ExperimentConfig leaves the store empty.
        if (config instanceof ExperimentConfig) {
            for (Experiment experiment : ((ExperimentConfig) config).getVariants()) {
                // Variants of the same experiment collect into one set, so a repeated variant name
                // appears only once.
                if (!next.containsKey(experiment.getName())) {
                    next.put(experiment.getName(), new HashSet<String>());
                }
                next.get(experiment.getName()).add(experiment.getVariantName());
            }
        }
        groups = next;
    }

    public synchronized Map<String, Set<String>> getGroups() {
        // Returns the stored map itself; the store replaces it on the next update instead of
        // changing it.
        return groups;
    }
}
