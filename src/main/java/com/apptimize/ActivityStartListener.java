/*
 * Turns each activity-start callback into a screen-name update on the hooker, passing the started
 * activity along unchanged.
 */
package com.apptimize;

import android.app.Activity;

/**
* Forwards activity start events to the hooker.
*/
class ActivityStartListener implements ActivityStartCallback {
    final ActivityHooker hooker;

    ActivityStartListener(ActivityHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.hooker.handleScreenNameChanged(activity);
    }
}
