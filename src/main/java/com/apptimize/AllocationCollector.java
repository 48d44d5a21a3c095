/*
 * Listens to entries during a walk of the experiment tree. For each variant the variation filter
 * selects while the allocation filter holds a current id, it marks that id active, gathers the
 * variant's records and reads its declared variables. The collections are passed in and filled in
 * place, so the caller reads the results after the walk. Both filter fields must be set before the
 * first entry arrives.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AllocationCollector extends EntryListener {
    private static final String TAG = AllocationCollector.class.getSimpleName();
    private static final String[] keys = {""};
    private final Map<Long, AllocationChange> allocationDiffs;
    private final Map<Long, AllocationChange> active;
    private final Set<Long> activeIds;
    private final Map<String, ExperimentVariable> variables;
    private final Map<String, Long> allocations;
    private final List<ExperimentInfo> identifiers;
    private final AppContext settings;
    AllocationFilter allocationFilter;
    VariationFilter variationFilter;

    AllocationCollector(Map<Long, AllocationChange> allocationDiffs, Map<Long, AllocationChange> active,
                        Set<Long> activeIds, Map<String, ExperimentVariable> variables,
                        Map<String, Long> allocations, List<ExperimentInfo> identifiers, AppContext settings) {
        this.allocationDiffs = allocationDiffs;
        this.active = active;
        this.activeIds = activeIds;
        this.variables = variables;
        this.allocations = allocations;
        this.identifiers = identifiers;
        this.settings = settings;
    }

    @Override
    public void onEntry(EntryItem entry) {
        Long id = allocationFilter.getCurrent();
        if (id == null || !variationFilter.isSelected(entry)) {
            return;
        }
        Experiment variant = (Experiment) entry;
        activeIds.add(id);
        AllocationChange diff = allocationDiffs.get(id);
        // Reuses a pending diff for this id if one exists and otherwise starts an empty change, so
        // each active id gets an entry.
        active.put(id, diff != null ? diff : new AllocationChange(id));
        identifiers.addAll(variant.getRecords());
        JSONArray declared = variant.toJson().optJSONArray(keys[0]);
        // Without a variable array, only the id, the change and the records are kept.
        if (declared == null) {
            return;
        }
        try {
            for (int i = 0; i < declared.length(); i++) {
                JSONObject json = declared.getJSONObject(i);
                String name = VariableParser.nameOf(json);
                variables.put(name, VariableParser.parse(json, settings));
                // A later variant that declares the same name replaces both the variable and its
                // allocation id.
                allocations.put(name, id);
            }
        } catch (JSONException e) {
            Log.warn(TAG, "Variant variables not read", e);
        }
    }
}
