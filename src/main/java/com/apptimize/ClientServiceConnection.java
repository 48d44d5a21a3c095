/*
 * Android service connection that attaches a ServiceClient to a bound service. On connect it
 * stores a Messenger over the service's binder and sends the handshake; on disconnect it resets
 * the client.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ClientServiceConnection implements ServiceConnection {
    final ServiceClient client;

    ClientServiceConnection(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The messenger must be set before sendHandshake, since the handshake goes through it.
        client.serviceMessenger = new Messenger(binder);
        client.sendHandshake();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The client is reset so it does not keep sending to a messenger whose service is gone.
        client.reset();
    }
}
