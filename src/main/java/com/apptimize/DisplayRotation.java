/*
 * Passes a display's current rotation straight through from Display.getRotation, unchanged.
 */
package com.apptimize;

import android.view.Display;

class DisplayRotation {
    public static int getRotation(Display display) {
        return display.getRotation();
    }
}
