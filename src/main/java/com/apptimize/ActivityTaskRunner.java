/*
 * Adapts a Runnable into an activity-start callback, so the task runs each time an activity start
 * is reported to it.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunner implements ActivityStartCallback {
   final Runnable task;
   final TaskDispatcher scheduler;

   ActivityTaskRunner(TaskDispatcher scheduler, Runnable task) {
      super();
      this.scheduler = scheduler;
      this.task = task;
   }

   @Override
   public void onActivityStarted(Activity activity) {
      // Runs synchronously on the calling thread; the started activity is not passed on.
      this.task.run();
   }
}
