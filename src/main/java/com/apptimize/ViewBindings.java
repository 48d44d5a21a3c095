package com.apptimize;

import java.util.ArrayList;

class ViewBindings extends ArrayList<AttributeMap> {
    ViewBindings(ScreenTracker tracker, AttributeMap path) {
        add(path);
    }
}
