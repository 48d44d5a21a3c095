/*
 * Describes one named view property: its value type, the setter hook linked back to it, and the
 * accessor that reads and writes the value on a view. create is the only way to build a key, and
 * it links the hook back to the new key before returning it. appliesTo checks a view's class
 * against the accessor's value type. getValue and setValue cast the view to that type without a
 * check.
 */
package com.apptimize;

import android.view.View;

// A named view property the editor can read and override; its setter is hooked
final class BindingKey<T, V, H extends SetterHook> {
    private final String name;
    final BindingValueType valueType;
    final H hook;
    final PropertyAccessor<T, V> accessor;

    private BindingKey(String name, BindingValueType valueType, H hook, PropertyAccessor<T, V> accessor) {
        this.name = name;
        this.valueType = valueType;
        this.hook = hook;
        this.accessor = accessor;
    }

    static <T, V> BindingKey<T, V, SetterHook> create(String name, BindingValueType valueType, SetterHook hook, PropertyAccessor<T, V> accessor) {
        BindingKey<T, V, SetterHook> key = new BindingKey<T, V, SetterHook>(name, valueType, hook, accessor);
        // Sets the hook's back-reference; a hook passed to two create calls ends up pointing at
        // the later key.
        hook.key = key;
        return key;
    }

    String getName() {
        return name;
    }

    boolean appliesTo(View view) {
        // Checking this first keeps the unchecked casts in getValue and setValue from meeting a
        // view of the wrong class.
        return accessor.getValueType().isInstance(view);
    }

    @SuppressWarnings("unchecked")
    Object getValue(View view) throws BindingAccessException {
        try {
            // Runtime exceptions from the accessor, which can include a ClassCastException for a
            // view of the wrong class, are turned into the checked BindingAccessException, so
            // callers must handle read failures.
            return accessor.getValue((V) view);
        } catch (RuntimeException e) {
            throw new BindingAccessException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void setValue(View view, Object value) {
        // Unlike getValue, this wraps no failures; a value of the wrong type surfaces as a
        // ClassCastException from inside the accessor.
        accessor.setValue((V) view, (T) value);
    }
}
