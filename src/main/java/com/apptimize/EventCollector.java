/*
 * For each entry the variation filter selects, records the entry's name and variant ID in the
 * shared index; variationFilter must be set before entries arrive.
 */
package com.apptimize;

class EventCollector extends EntryListener {
    private final EventNameIndex index;
    VariationFilter variationFilter;

    EventCollector(EventNameIndex index) {
        this.index = index;
    }

    @Override
    public void onEntry(EntryItem entry) {
        if (variationFilter.isSelected(entry)) {
            // The cast assumes that every selected entry is an Experiment.
            Experiment variant = (Experiment) entry;
            index.add(variant.getName(), variant.getVariantId());
        }
    }
}
