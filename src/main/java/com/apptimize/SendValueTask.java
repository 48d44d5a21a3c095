/*
 * Runnable that passes a prepared value Message to the client's sendMessage when run, so the send
 * runs wherever the task is queued.
 */
package com.apptimize;

import android.os.Message;

class SendValueTask implements Runnable {
    final ServiceClient client;
    final Message msg;

    SendValueTask(ServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendMessage(msg);
    }
}
