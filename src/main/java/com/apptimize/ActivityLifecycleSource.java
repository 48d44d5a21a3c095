package com.apptimize;

import android.app.Activity;

/** Reports Activity lifecycle events to its listeners. */
interface ActivityLifecycleSource {
    void registerActivity(Activity activity);

    void addListener(ActivityLifecycleListener listener);
}
