/*
 * Registers a boolean checked binding that hooks CheckedTextView.setChecked(boolean) through a
 * setter hook.
 */
package com.apptimize;

import android.widget.CheckedTextView;

// Bindings of dialog list items
final class DialogTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("checked", BindingValueType.BOOLEAN, new SetterHook(), MethodFinder.find(CheckedTextView.class, boolean.class, "setChecked")));
    }
}
