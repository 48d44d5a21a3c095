/*
 * Registers one text binding named hint, set through TextView.setHint(CharSequence), with a fresh
 * SetterHook attached to it.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

// Bindings of resource-backed text
final class ResourceTrackerModule {
    static void register(PropertyReader p, Resources resources) {
        p.add(BindingKey.create("hint", BindingValueType.TEXT, new SetterHook(), MethodFinder.find(TextView.class, CharSequence.class, "setHint")));
    }
}
