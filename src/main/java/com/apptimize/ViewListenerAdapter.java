/*
 * Forwards element bind and unbind events to a ScreenTracker: a newly bound element is posted
 * together with its view, and an unbound element is released.
 */
package com.apptimize;

import android.view.View;

class ViewListenerAdapter implements ElementViewListener {
   final ScreenTracker tracker;

   ViewListenerAdapter(ScreenTracker tracker) {
      super();
      this.tracker = tracker;
   }

   @Override
   public void onElementBound(ViewKey element, View view) {
      this.tracker.postViewEntry(element, view);
   }

   @Override
   public void onElementUnbound(ViewKey element) {
      this.tracker.releaseView(element);
   }
}
