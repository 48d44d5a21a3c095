/*
 * Tracks the rule set that encloses the entries being walked.
 */
package com.apptimize;

class SimpleVariationFilter extends EntryListener {
    private RuleSet current;

    RuleSet getCurrent() {
        return current;
    }

    @Override
    public void onEntry(EntryItem entry) {
        if (entry instanceof RuleSet) {
            current = (RuleSet) entry;
        } else if (!(entry instanceof Action)) {
            current = null;
        }
    }
}
