/*
 * Reports whether the device has a connected active network, using ConnectivityManager. A null
 * active network counts as offline.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkConnectivity {
    private final Context context;

    NetworkConnectivity(Context context) {
        this.context = context;
    }

    boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
