/*
 * Holds an activity, a bitmap and a view-hierarchy JSON array fixed at construction, and on run()
 * passes them to ActivityHooker.sendScreenshot.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotRunnable implements Runnable {
   final Activity activity;
   final Bitmap shotBitmap;
   final JSONArray viewHierarchy;
   final ActivityHooker hooker;

   ScreenshotRunnable(ActivityHooker hooker, Activity activity, Bitmap bitmap, JSONArray hierarchy) {
      super();
      this.hooker = hooker;
      this.activity = activity;
      this.shotBitmap = bitmap;
      this.viewHierarchy = hierarchy;
   }

   @Override
   public void run() {
      // Sends exactly the values captured in the constructor, with false as the final argument on
      // every run.
      this.hooker.sendScreenshot(this.activity, this.shotBitmap, this.viewHierarchy, false);
   }
}
