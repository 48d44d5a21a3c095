/*
 * Links a Syncable object to the bridge held by ConfigHolder. invoke reports a call (its name,
 * checksum and arguments) to config.getBridge().trackValue. evaluate replays a named call on the
 * target by reflection and returns the target's new checksum. The replaying flag ties the two
 * together, so calls made while a replay runs are not reported again. Each client registers itself
 * in config.clients under the target's class name as soon as it is built.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

class BridgeClient {
    private static final String TAG = BridgeClient.class.getSimpleName();
    private final ConfigHolder config;
    private final Syncable target;
    private final Map<String, Method> methods;
    private final String key;
    /**
     * True only while evaluate is invoking a method; invoke checks it to suppress tracking.
     */
    private boolean replaying = false;

    BridgeClient(ConfigHolder config, Syncable target, Map<String, Method> methods) {
        this.config = config;
        this.target = target;
        this.methods = methods;
        this.key = target.getClass().getName();
        // Keyed by class name, so a second client for a target of the same class replaces the
        // first in config.clients.
        config.clients.put(key, this);
    }

    void invoke(String name, long checksum, Object[] args) {
        // Calls that come from a replay are not sent back to the bridge, which keeps a replayed
        // change from being reported again.
        if (!replaying) {
            config.getBridge().trackValue(key, name, checksum, args);
        }
    }

    long evaluate(String name, Object[] args) {
        replaying = true;
        try {
            // A name that was never registered gives a null method and a NullPointerException,
            // which the catch below does not cover.
            Method method = methods.get(name);
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (ReflectiveOperationException ex) {
            Log.exception(TAG, name, ex);
        } finally {
            // Reset in finally, so a failed replay does not leave tracking switched off.
            replaying = false;
        }
        // The checksum is taken even when the invocation failed, so the caller always gets the
        // target's current state.
        return target.checksum();
    }

    Syncable getSnapshot() {
        return target;
    }
}
