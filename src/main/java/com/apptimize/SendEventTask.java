/*
 * Runnable that hands one prepared android.os.Message to the service client's sendMessage when
 * run, so the send can be queued.
 */
package com.apptimize;

import android.os.Message;

class SendEventTask implements Runnable {
    final ServiceClient client;
    final Message msg;

    SendEventTask(ServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendMessage(msg);
    }
}
