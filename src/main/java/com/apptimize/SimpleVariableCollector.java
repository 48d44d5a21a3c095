/*
 * Entry handler that parses each qualifying Action's JSON into a variable and stores it by name in
 * a caller-owned map. variationFilter and contextFilter must be set before entries arrive. When
 * variationFilter is added as a SnapshotVisitor filter, it sees each entry before this handler
 * does, so its current rule set is already up to date.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

class SimpleVariableCollector extends EntryListener {
    private static final String TAG = SimpleVariableCollector.class.getSimpleName();
    private final Map<String, ExperimentVariable> variables;
    private final AppContext settings;
    SimpleVariationFilter variationFilter;
    ContextFilter contextFilter;

    SimpleVariableCollector(Map<String, ExperimentVariable> variables, Map<String, Long> allocations,
                            List<ExperimentInfo> identifiers, AppContext settings) {
        this.variables = variables;
        this.settings = settings;
    }

    @Override
    public void onEntry(EntryItem entry) {
        RuleSet segment = variationFilter.getCurrent();
        // Skips entries that are not Actions, Actions outside a rule set, and rule sets the
        // context filter rejects.
        if (!(entry instanceof Action) || segment == null || !contextFilter.matches(segment)) {
            return;
        }
        try {
            Action action = (Action) entry;
            // A later action with the same name replaces the earlier variable in the map.
            variables.put(VariableParser.nameOf(action.json), VariableParser.parse(action.json, settings));
        } catch (JSONException e) {
            Log.warn(TAG, "Override variable not read", e);
        }
    }
}
