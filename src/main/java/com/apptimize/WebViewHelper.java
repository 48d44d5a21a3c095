/*
 * Injects a JavaScript bridge into each web view once and hands every event id the page sends
 * through it to all listeners. The copy-on-write list lets the bridge, which Android calls off the
 * main thread, iterate while listeners are added.
 */
package com.apptimize;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Lets web content report events of its web view to the listeners
final class WebViewHelper {
    private static final String TAG = WebViewHelper.class.getSimpleName();
    private final List<ObjectEventCallback> listeners = new CopyOnWriteArrayList<ObjectEventCallback>();
    private final Map<View, Boolean> prepared = new WeakHashMap<View, Boolean>();

    WebViewHelper(ViewTrackerManager manager, ClassLoader classLoader, AppContext appContext) {
    }

    static boolean supports(View view) {
        return view instanceof WebView;
    }

    void addListener(ObjectEventCallback listener) {
        listeners.add(listener);
    }

    void prepare(View view) {
        // put returns the old value, so a repeat prepare for the same view returns here. Non-web
        // views are never recorded.
        if (!supports(view) || prepared.put(view, Boolean.TRUE) != null) {
            return;
        }
        final WebView webView = (WebView) view;
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onEvent(int eventId) {
                for (ObjectEventCallback listener : listeners) {
                    listener.onEvent(webView, eventId);
                }
            }
        }, TAG);
    }
}
