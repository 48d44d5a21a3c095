/*
 * An abstract base whose subclasses must supply a Messenger, two Message handlers, and a change
 * notice carrying a key and its new hash.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class HubBase {
    public abstract Messenger getMessenger();
    public abstract void handleFetch(Message msg);
    public abstract void onBundleUpdate(Message msg);
    public abstract void notifyChanged(String key, long newHash);
}
