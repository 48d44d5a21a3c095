/*
 * Decides whether experiment entries match a config snapshot. As entries are visited, an
 * ExperimentConfig sets configMatched from its targeting conditions. Each following ExperimentItem
 * sets itemMatched to true if any of its force conditions holds, and otherwise only if the last
 * config matched and all of the item's own conditions hold. The order of visits therefore matters.
 */
package com.apptimize;

import java.util.List;

class ContextFilter extends EntryListener {
    final ConfigSnapshot context;
    /**
     * Starts true, so an item visited before any config depends only on its own conditions.
     */
    private boolean configMatched = true;
    boolean itemMatched;

    ContextFilter(ConfigSnapshot context) {
        this.context = context;
    }

    boolean matches(List<Condition> conditions) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean matches = condition.evaluate(context);
            // A null evaluation counts as a failure, so every condition must be definitely true; a
            // null list matches.
            if (matches == null || !matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both the filter and target rule lists must match.
     */
    boolean matches(RuleSource source) {
        return matches(source.getFilterRules()) && matches(source.getTargetRules());
    }

    private boolean anyMatches(List<Condition> conditions) {
        if (conditions == null) {
            return false;
        }
        for (Condition condition : conditions) {
            Boolean matches = condition.evaluate(context);
            if (matches != null && matches) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEntry(EntryItem entry) {
        if (entry instanceof ExperimentConfig) {
            configMatched = matches(((ExperimentConfig) entry).getTargetingConditions());
        } else if (entry instanceof ExperimentItem) {
            ExperimentItem item = (ExperimentItem) entry;
            itemMatched = anyMatches(item.getForceConditions()) || (configMatched && matches(item.getConditions()));
        }
    }
}
