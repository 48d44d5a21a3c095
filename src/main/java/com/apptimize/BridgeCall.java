/*
 * Builder that collects name-to-Method entries for one Syncable target and turns them into a
 * BridgeClient bound to a ConfigHolder.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class BridgeCall {
    private final Syncable target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    BridgeCall(Syncable target) {
        this.target = target;
    }

    BridgeCall register(String name, Method method) {
        // Registering a name again replaces the earlier method.
        methods.put(name, method);
        return this;
    }

    BridgeClient build(ConfigHolder config) {
        // The map is handed over without a copy, so methods registered after build are still seen
        // by the client.
        return new BridgeClient(config, target, methods);
    }
}
