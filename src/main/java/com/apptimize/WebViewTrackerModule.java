/*
 * Adds one web view binding: scrollY as an integer, a SetterHook on WebView's reflected
 * setScrollY.
 */
package com.apptimize;

import android.webkit.WebView;

// Bindings of web views
final class WebViewTrackerModule {
    static void register(PropertyReader p) {
        p.add(BindingKey.create("scrollY", BindingValueType.INTEGER, new SetterHook(), MethodFinder.find(WebView.class, int.class, "setScrollY")));
    }
}
