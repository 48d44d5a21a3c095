/*
 * Runnable that sends one prepared sync Message through the client's sendMessage when run.
 */
package com.apptimize;

import android.os.Message;

class SyncRequestTask implements Runnable {
    final ServiceClient client;
    final Message msg;

    SyncRequestTask(ServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendMessage(msg);
    }
}
