/*
 * Handler on the given looper that passes each message to a MessageDispatchTask run through
 * TaskUtils under MessengerHub's tag; dispatchDefault exposes the base Handler handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DispatchHandler extends Handler {
    final MessengerHub outer;

    DispatchHandler(MessengerHub outer, Looper looper) {
        super(looper);
        this.outer = outer;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskUtils.execute(MessengerHub.class.getSimpleName(), new MessageDispatchTask(this, msg));
    }

    void dispatchDefault(Message msg) {
        super.handleMessage(msg);
    }
}
