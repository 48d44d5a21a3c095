/*
 * Shared holder for config access. isInProcess reports whether a hub is set, handleEvent and
 * handleValue forward messages to that hub, and getBridge creates one service client on first use,
 * binds it, and then returns it on every later call.
 */
package com.apptimize;

import android.os.Message;

import java.util.HashMap;
import java.util.Map;

class ConfigHolder {
    static boolean flowFlag, debug, active;
    final AppContext core;
    final Map<String, BridgeClient> clients = new HashMap<String, BridgeClient>();
    HubBase hub;
    private ServiceBridge bridge;

    ConfigHolder(AppContext core) {
        this.core = core;
    }

    boolean isInProcess() {
        return hub != null;
    }

    /**
     * hub must be non-null here, so call this and handleValue only when isInProcess is true.
     */
    void handleEvent(Message msg) {
        hub.handleFetch(msg);
    }

    void handleValue(Message msg) {
        hub.onBundleUpdate(msg);
    }

    BridgeClient getClient(String key) {
        return clients.get(key);
    }

    /**
     * Synchronized, so concurrent first callers share one bridge and bind runs only once.
     */
    synchronized ServiceBridge getBridge() {
        if (bridge == null) {
            bridge = new ServiceClient(this, core.getContext(), core);
            bridge.bind();
        }
        return bridge;
    }
}
