/*
 * Adds two bindings to the given property reader: alpha as a float and visibility as an integer,
 * each a SetterHook on View's reflected setter.
 */
package com.apptimize;

import android.view.View;

// Bindings of every view
final class ViewTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("alpha", BindingValueType.FLOAT, new SetterHook(), MethodFinder.find(View.class, float.class, "setAlpha")));
        p.add(BindingKey.create("visibility", BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(View.class, int.class, "setVisibility")));
    }
}
