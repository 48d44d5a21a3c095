/*
 * Registers one boolean binding named clickable whose setter is View.setClickable(boolean), with a
 * fresh SetterHook attached to it.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

// Flag bindings of views
final class ResourceFlagsTrackerModule {
    static void register(PropertyReader p, Resources resources, ResourcePipeline flags) {
        p.add(BindingKey.create("clickable", BindingValueType.BOOLEAN, new SetterHook(), MethodFinder.find(View.class, boolean.class, "setClickable")));
    }
}
