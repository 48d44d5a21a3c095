/*
 * Records the app's first detected launch time in private SharedPreferences and returns it only
 * from the call that writes it.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

final class FirstRunDetector {
    private static final String PREFS = "com.apptimize.firstrun";
    private static final String KEY = "first_launch";

    private FirstRunDetector() {
    }

    // Returns the first-launch time when this is the first launch, else null
    static Object detect(Context context, AppContext appContext) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only the key's presence is checked, so once the time is stored every later call returns
        // null.
        if (prefs.contains(KEY)) {
            return null;
        }
        long now = appContext.getClock().now();
        prefs.edit().putLong(KEY, now).apply();
        return now;
    }
}
