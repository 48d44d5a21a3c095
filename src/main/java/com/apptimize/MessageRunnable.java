/*
 * Handles one message from the service for MessageHandler's owning ServiceClient, chosen by its
 * what code. Code 1 checks a delayed update, 2 compares a tracked hash, 4 flushes, 3 reports
 * active or inactive, and 5 marks shutdown and disables Apptimize. Any other code goes to
 * MessageHandler.handleDefault.
 */
package com.apptimize;

import android.os.Message;

class MessageRunnable
  implements Runnable
{
  final MessageHandler handler;
  final Message msg;
  
  MessageRunnable(MessageHandler handler, Message msg)
  {
    this.handler = handler;
    this.msg = msg;
  }
  
  @Override
  public void run()
  {
    boolean flowFlag = ConfigHolder.flowFlag;
    // Each case returns unless the flow flag is set, in which case it falls through to the next one.
    switch (this.msg.what)
    {
    case 1: 
      this.handler.owner.handleDelayedUpdate(this.msg);
      if (!flowFlag) {
        return;
      }
    case 2: 
      ServiceClient.dispatchTrack(this.handler.owner, this.msg);
      if (!flowFlag) {
        return;
      }
    case 4: 
      this.handler.owner.flushPending();
      if (!flowFlag) {
        return;
      }
    case 3: 
      // Without a callback, code 3 returns even when the flow flag is set; a nonzero arg1 means
      // active and zero means inactive.
      if (this.handler.owner.callback == null) {
        return;
      }
      if (this.msg.arg1 != 0)
      {
        this.handler.owner.callback.onActive();
        if (!flowFlag) {
          return;
        }
      }
      this.handler.owner.callback.onInactive();
      if (!flowFlag) {
        return;
      }
    case 5: 
      this.handler.owner.shutdown = true;
      Apptimize.disable();
      if (!flowFlag) {
        return;
      }
    default: 
      MessageHandler.handleDefault(this.handler, this.msg);
    }
  }
}
