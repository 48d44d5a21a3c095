/*
 * An entry listener that collects, without duplicates, the names of filter items matching
 * contextFilter's context and the names of experiments whose variant id appliedIdsFilter contains.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class FlagKeyCollector extends EntryListener {
    /**
     * Both filters must be assigned before entries of the matching type arrive, or onEntry throws
     * NullPointerException.
     */
    AppliedIdsFilter appliedIdsFilter;
    ContextFilter contextFilter;
    final Set<String> keys = new HashSet<String>();

    @Override
    public void onEntry(EntryItem entry) {
        if (entry instanceof FilterItem) {
            FilterItem flag = (FilterItem) entry;
            if (flag.matches(contextFilter.context)) {
                keys.add(flag.getName());
            }
        } else if (entry instanceof Experiment) {
            Experiment variant = (Experiment) entry;
            if (appliedIdsFilter.contains(variant.getVariantId())) {
                keys.add(variant.getName());
            }
        }
    }
}
