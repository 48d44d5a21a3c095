/*
 * Handler bound to a given Looper that wraps each incoming Message in a MessageRunnable and passes
 * it to TaskUtils.execute under ServiceClient's tag, so the work runs through that helper and not
 * inline.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
   final ServiceClient owner;

   MessageHandler(ServiceClient serviceClient, Looper looper) {
      super(looper);
      this.owner = serviceClient;
   }

   @Override
   public void handleMessage(Message message) {
      TaskUtils.execute(ServiceClient.TAG, new MessageRunnable(this, message));
   }

   // Lets the posted runnable reach the default Handler behaviour.
   static void handleDefault(MessageHandler handler, Message message) {
      // Static bridge that lets the runnable reach the base handleMessage of this handler.
      handler.super$handleMessage(message);
   }

   private void super$handleMessage(Message message) {
      super.handleMessage(message);
   }
}
