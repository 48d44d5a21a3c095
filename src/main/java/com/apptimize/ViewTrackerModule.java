package com.apptimize;

import android.view.View;

// Bindings of every view
final class ViewTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("alpha", HookFlags.FLOAT, new ReturnValueHook(), MethodFinder.find(View.class, float.class, "setAlpha")));
        p.add(BindingKey.create("visibility", HookFlags.INTEGER, new ReturnValueHook(), MethodFinder.find(View.class, int.class, "setVisibility")));
    }
}
