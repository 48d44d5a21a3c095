/*
 * A list of attribute maps that starts out holding the given path.
 */
package com.apptimize;

import java.util.ArrayList;

class ActivityBindings extends ArrayList<AttributeMap> {
    ActivityBindings(ScreenTracker tracker, AttributeMap path) {
        add(path);
    }
}
