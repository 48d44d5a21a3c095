/*
 * Geometry helpers that give a view's offset from its ancestors and its transform as JSON.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONArray;
import org.json.JSONException;

final class ViewGeometry {
    static boolean breakLoops;

    // where the view's parent lies in its root view
    static Point getOffset(View view) {
        Point offset = new Point();
        // Walks up while the parent is a View, so the walk stops at the view root. Each ancestor
        // adds its position minus its scroll; for example, a parent at left 10 scrolled by 4
        // inside a root at left 0 gives x = 6.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            View p = (View) parent;
            offset.x += p.getLeft() - p.getScrollX();
            offset.y += p.getTop() - p.getScrollY();
        }
        return offset;
    }

    static JSONArray getTransform(View view) throws JSONException {
        // The order is scale x, scale y, rotation, translation x, translation y.
        return new JSONArray().put(view.getScaleX()).put(view.getScaleY()).put(view.getRotation())
                .put(view.getTranslationX()).put(view.getTranslationY());
    }
}
