/*
 * Three callbacks: an activity resumed, an activity paused, and disposal.
 */
package com.apptimize;

import android.app.Activity;

interface AppLifecycleCallbacks {
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onDisposed();
}
