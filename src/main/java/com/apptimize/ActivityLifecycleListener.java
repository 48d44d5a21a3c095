package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {
   void onActivityResumed(Activity activity);

   void onActivityPaused(Activity activity);

   void onDisposed();
}
