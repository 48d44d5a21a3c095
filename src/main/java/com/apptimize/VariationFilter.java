/*
 * When an experiment item is entered, picks one of its child experiments and remembers it for
 * isSelected.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class VariationFilter extends EntryListener {
    ExperimentFilter experimentFilter;
    ContextFilter contextFilter;
    AppliedIdsFilter appliedIdsFilter;
    private Experiment selected;

    boolean isSelected(EntryItem entry) {
        return entry != null && entry == selected;
    }

    @Override
    public void onEntry(EntryItem entry) {
        // A non-experiment entry leaves the previous selection in place.
        if (!(entry instanceof ExperimentItem)) {
            return;
        }
        // A forced experiment wins. Without one, nothing is selected unless the context matched.
        selected = appliedIdsFilter.getForced();
        if (selected != null || !contextFilter.itemMatched) {
            return;
        }
        List<Experiment> candidates = new ArrayList<Experiment>();
        for (EntryItem child : experimentFilter.getCurrent().getChildren()) {
            if (child instanceof Experiment && contextFilter.matches(((Experiment) child).getFilterRules())) {
                candidates.add((Experiment) child);
            }
        }
        if (!candidates.isEmpty()) {
            // The pick is seeded by user id and the first candidate's test id, so the same user
            // gets the same pick while the candidate order holds. For example, a seed hash of -7
            // with 3 candidates gives -7 % 3 = -1, abs 1, so the second candidate.
            String seed = experimentFilter.getUserId() + ":" + candidates.get(0).getTestId();
            selected = candidates.get(Math.abs(seed.hashCode() % candidates.size()));
        }
    }
}
