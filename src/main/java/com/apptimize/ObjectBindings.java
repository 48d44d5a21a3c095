/*
 * A list of attribute maps, seeded with the one path given at construction.
 */
package com.apptimize;

import java.util.ArrayList;

class ObjectBindings extends ArrayList<AttributeMap> {
    ObjectBindings(ScreenTracker tracker, AttributeMap path) {
        add(path);
    }
}
