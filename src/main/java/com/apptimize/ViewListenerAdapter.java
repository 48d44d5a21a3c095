package com.apptimize;

import android.view.View;

class ViewListenerAdapter implements ElementViewListener {
   final ScreenTracker tracker;

   private ViewListenerAdapter(ScreenTracker tracker) {
      super();
      this.tracker = tracker;
   }

   @Override
   public void onElementBound(ScreenElement element, View view) {
      ScreenTracker.access$3400(this.tracker, element, view);
   }

   @Override
   public void onElementUnbound(ScreenElement element) {
      ScreenTracker.access$3500(this.tracker, element);
   }

   ViewListenerAdapter(ScreenTracker tracker, OwnerTag tag) {
      this(tracker);
   }
}
