/*
 * Describes a view group's clipChildren and clipToPadding flags as JSON.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

final class ViewJsonHelper {
    static JSONObject describe(ViewGroup group) throws JSONException {
        return new JSONObject().put("clipChildren", group.getClipChildren()).put("clipToPadding", group.getClipToPadding());
    }
}
