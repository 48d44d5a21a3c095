/*
 * Runs a Message against the handler's outer object, choosing the call by msg.what. Codes 1 to 6
 * each map to one method, and any other code goes to the owner's default dispatch.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask implements Runnable {
    final Message msg;
    final DispatchHandler owner;

    MessageDispatchTask(DispatchHandler owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        boolean fallThrough = ConfigHolder.active;
        // While ConfigHolder.active is false, each case returns right after its call, so exactly
        // one method runs; code 6 calls stop.
        switch (msg.what) {
            case 1:
                owner.outer.handleFetch(msg);
                if (!fallThrough) {
                    return;
                }
            case 2:
                owner.outer.onRegister(msg);
                if (!fallThrough) {
                    return;
                }
            case 3:
                owner.outer.onBundleUpdate(msg);
                if (!fallThrough) {
                    return;
                }
            case 4:
                owner.outer.onAcquire(msg);
                if (!fallThrough) {
                    return;
                }
            case 5:
                owner.outer.onRelease(msg);
                if (!fallThrough) {
                    return;
                }
            case 6:
                owner.outer.stop();
                if (!fallThrough) {
                    return;
                }
            default:
                owner.dispatchDefault(msg);
        }
    }
}
