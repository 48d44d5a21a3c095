/*
 * Casts the object to Dialog and returns the decor view of its window.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;

final class DialogViews {
    static View rootViewOf(Object dialog) {
        return ((Dialog) dialog).getWindow().getDecorView();
    }
}
