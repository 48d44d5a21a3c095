/*
 * Abstract contract for a service connection: process id, binding, event and value tracking by
 * key, name, hash and arguments, an active-state callback, and sync and disconnect requests.
 */
package com.apptimize;

abstract class ServiceBridge {
    public abstract int getProcessId();
    public abstract void bind();
    public abstract void trackEvent(String key, String name, long hash, Object[] args);
    public abstract void trackValue(String key, String name, long hash, Object[] args);
    public abstract void setCallback(ServiceCallback callback);
    public abstract void requestSync();
    public abstract void requestDisconnect();
    public abstract void sendDisconnect();
}
