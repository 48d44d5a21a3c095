/*
 * Carries a JSON object to the screen tracker reached through a channel listener; running it hands
 * the object to loadConfig.
 */
package com.apptimize;

import org.json.JSONObject;

class EventRunnable implements Runnable {
    final ScreenTrackerChannelListener listener;
    final JSONObject obj;

    EventRunnable(ScreenTrackerChannelListener listener, JSONObject obj) {
        this.listener = listener;
        this.obj = obj;
    }

    @Override
    public void run() {
        listener.tracker.loadConfig(obj);
    }
}
