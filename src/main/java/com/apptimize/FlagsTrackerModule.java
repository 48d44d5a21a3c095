/*
 * Registers one boolean binding, enabled, with the PropertyReader, paired with a SetterHook and
 * the setEnabled method that MethodFinder.find looks up on View.
 */
package com.apptimize;

import android.view.View;

// Flag bindings of views
final class FlagsTrackerModule {
    static void register(PropertyReader p, ResourcePipeline flags) {
        p.add(BindingKey.create("enabled", BindingValueType.BOOLEAN, new SetterHook(), MethodFinder.find(View.class, boolean.class, "setEnabled")));
    }
}
