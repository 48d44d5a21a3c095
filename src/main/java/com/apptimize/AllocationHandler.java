/*
 * Passes on only the entries the variation filter selects. Each one is logged as forced when its
 * variant id is in the applied set and as allocated otherwise, together with the context level.
 * All three filters must be set before use; next may be null.
 */
package com.apptimize;

class AllocationHandler extends EntryListener {
    private static final String TAG = AllocationHandler.class.getSimpleName();
    private final EntryListener next;
    ContextFilter contextFilter;
    AppliedIdsFilter appliedIdsFilter;
    VariationFilter variationFilter;

    AllocationHandler(EntryListener next) {
        this.next = next;
    }

    @Override
    public void onEntry(EntryItem entry) {
        if (!variationFilter.isSelected(entry)) {
            return;
        }
        Experiment variant = (Experiment) entry;
        Log.debug(TAG, "Variant " + variant.getVariantId() + " of " + variant.getName()
                + (appliedIdsFilter.contains(variant.getVariantId()) ? " forced" : " allocated") + " at level " + contextFilter.context.getLevel());
        if (next != null) {
            next.onEntry(entry);
        }
    }
}
