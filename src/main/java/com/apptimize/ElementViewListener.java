/*
 * Notified when an element is bound to a view and when it is unbound.
 */
package com.apptimize;

import android.view.View;

interface ElementViewListener {
    void onElementBound(ViewKey element, View view);

    void onElementUnbound(ViewKey element);
}
