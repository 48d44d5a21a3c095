package com.apptimize;

import android.app.Activity;

// Embedded child activities are not tracked on their own
final class SupportedActivities {
    static boolean isSupported(Activity activity) {
        return activity.getParent() == null;
    }
}
