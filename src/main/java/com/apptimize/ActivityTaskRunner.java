package com.apptimize;

import android.app.Activity;

class ActivityTaskRunner implements ActivityStartCallback {
   final Runnable task;
   final Scheduler2 scheduler;

   ActivityTaskRunner(Scheduler2 scheduler, Runnable task) {
      super();
      this.scheduler = scheduler;
      this.task = task;
   }

   @Override
   public void onActivity(Activity activity) {
      this.task.run();
   }
}
