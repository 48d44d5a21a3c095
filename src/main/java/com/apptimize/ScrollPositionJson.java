/*
 * JSON object filled from the view's scroll offsets once, at construction; later scrolling does
 * not change it.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollPositionJson extends JSONObject {
    final View view;
    final ViewTracker tracker;

    ScrollPositionJson(ViewTracker tracker, View view) throws JSONException {
        this.tracker = tracker;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
