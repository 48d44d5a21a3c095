/*
 * Registers two bindings, each with its own SetterHook: text, set as TEXT through
 * TextView.setText(CharSequence), and textScaleX, set as FLOAT through setTextScaleX(float).
 */
package com.apptimize;

import android.widget.TextView;

// Bindings of text views
final class TextTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("text", BindingValueType.TEXT, new SetterHook(), MethodFinder.find(TextView.class, CharSequence.class, "setText")));
        p.add(BindingKey.create("textScaleX", BindingValueType.FLOAT, new SetterHook(), MethodFinder.find(TextView.class, float.class, "setTextScaleX")));
    }
}
