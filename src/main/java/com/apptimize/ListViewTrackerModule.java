/*
 * Registers one integer binding, dividerHeight, paired with a SetterHook and the setDividerHeight
 * method that MethodFinder.find looks up on ListView.
 */
package com.apptimize;

import android.widget.ListView;

// Bindings of list views
final class ListViewTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("dividerHeight", BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(ListView.class, int.class, "setDividerHeight")));
    }
}
