package com.apptimize;

import android.widget.Toolbar;

// Bindings of toolbars, which hold the menus
final class MenuTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("title", BindingValueType.TEXT, new SetterHook(), MethodFinder.find(Toolbar.class, CharSequence.class, "setTitle")));
    }
}
