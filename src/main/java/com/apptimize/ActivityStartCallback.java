/*
 * A single-method callback that receives an Activity when it starts.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityStartCallback {
    void onActivityStarted(Activity activity);
}
