/*
 * Bound Android service that builds a MessengerHub over the shared ConfigHolder from
 * Apptimize.core and returns the binder of that hub's messenger to the binding client.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        ConfigHolder config = Apptimize.core.getConfig();
        // Each bind replaces config.hub with a new hub, so the earlier hub can no longer be
        // reached through the config.
        config.hub = new MessengerHub(config, this, Apptimize.core);
        return config.hub.getMessenger().getBinder();
    }
}
