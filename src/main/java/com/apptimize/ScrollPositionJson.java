package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollPositionJson extends JSONObject {
    final View view;
    final ScrollTracker tracker;

    ScrollPositionJson(ScrollTracker tracker, View view) throws JSONException {
        this.tracker = tracker;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
