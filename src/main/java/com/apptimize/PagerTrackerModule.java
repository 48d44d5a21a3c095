/*
 * Registers a displayedChild integer binding for ViewAnimator. The binding writes through
 * setDisplayedChild and reads through getDisplayedChild.
 */
package com.apptimize;

import android.widget.ViewAnimator;

// Bindings of paging views
final class PagerTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("displayedChild", BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(ViewAnimator.class, int.class, "setDisplayedChild")));
    }
}
