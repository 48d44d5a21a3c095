/*
 * Runnable that sends one prepared message through a service client, so the send can be scheduled
 * as a task.
 */
package com.apptimize;

import android.os.Message;

class DisconnectRequestTask implements Runnable {
    final ServiceClient client;
    final Message msg;

    DisconnectRequestTask(ServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendMessage(msg);
    }
}
