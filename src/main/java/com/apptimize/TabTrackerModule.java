/*
 * Registers one integer binding named currentTab, set through TabHost.setCurrentTab(int), with a
 * fresh SetterHook.
 */
package com.apptimize;

import android.widget.TabHost;

// Bindings of tab hosts
final class TabTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("currentTab", BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(TabHost.class, int.class, "setCurrentTab")));
    }
}
