/*
 * Callback contract with one method per activity lifecycle stage, each given the Activity the
 * stage applies to.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {
   void onCreated(Activity activity);

   void onStarted(Activity activity);

   void onResumed(Activity activity);

   void onSaveState(Activity activity);

   void onStopped(Activity activity);

   void onDestroyed(Activity activity);
}
