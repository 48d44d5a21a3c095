/*
 * Holds the applied variant ids. On each ExperimentItem entry it resets forced and then picks the
 * first child Experiment whose variant id is in the set, so a match from an earlier item never
 * carries over; other entries leave forced unchanged.
 */
package com.apptimize;

import java.util.Set;

class AppliedIdsFilter extends EntryListener {
    private final Set<Long> ids;
    private Experiment forced;

    AppliedIdsFilter(Set<Long> ids) {
        this.ids = ids;
    }

    boolean contains(Long variantId) {
        return ids.contains(variantId);
    }

    Experiment getForced() {
        return forced;
    }

    @Override
    public void onEntry(EntryItem entry) {
        if (entry instanceof ExperimentItem) {
            forced = null;
            for (EntryItem child : entry.getChildren()) {
                if (child instanceof Experiment && contains(((Experiment) child).getVariantId())) {
                    forced = (Experiment) child;
                    break;
                }
            }
        }
    }
}
