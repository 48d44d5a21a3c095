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
        switch (msg.what) {
            case 1:
                owner.outer.processRequest(msg);
                if (!fallThrough) {
                    return;
                }
            case 2:
                owner.outer.processUpdate(msg);
                if (!fallThrough) {
                    return;
                }
            case 3:
                owner.outer.processResult(msg);
                if (!fallThrough) {
                    return;
                }
            case 4:
                owner.outer.processCancel(msg);
                if (!fallThrough) {
                    return;
                }
            case 5:
                owner.outer.processTimeout(msg);
                if (!fallThrough) {
                    return;
                }
            case 6:
                owner.outer.quit();
                if (!fallThrough) {
                    return;
                }
            default:
                DispatchHandler.dispatchDefault(owner, msg);
        }
    }
}
