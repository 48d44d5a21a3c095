/*
 * Looks up a named property of one view. It finds the binding through the reader, returns the
 * override when the map holds that binding, and otherwise reads the live value.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

// Reads a view's properties for path matching, its overrides first
final class StateRequest implements ValueLookup {
    private final PropertyReader reader;
    private final View view;
    private final Map<BindingKey<?, ?, ?>, Object> overrides;

    StateRequest(PropertyReader reader, View view, Map<BindingKey<?, ?, ?>, Object> overrides) {
        this.reader = reader;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object valueFor(String key) {
        BindingKey<?, ?, ?> binding = reader.findBinding(view, key);
        // Unknown keys give null.
        if (binding == null) {
            return null;
        }
        // containsKey is used rather than a null check, so an override set to null still takes
        // precedence over the live value.
        if (overrides.containsKey(binding)) {
            return overrides.get(binding);
        }
        try {
            return binding.getValue(view);
        } catch (BindingAccessException e) {
            return null;
        }
    }
}
