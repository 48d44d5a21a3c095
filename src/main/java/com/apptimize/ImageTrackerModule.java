/*
 * Registers one integer binding, imageAlpha, paired with a SetterHook and the setImageAlpha method
 * that MethodFinder.find looks up on ImageView.
 */
package com.apptimize;

import android.widget.ImageView;

// Bindings of image views
final class ImageTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("imageAlpha", BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(ImageView.class, int.class, "setImageAlpha")));
    }
}
