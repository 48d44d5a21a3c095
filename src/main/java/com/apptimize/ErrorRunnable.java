/*
 * Holds a JSON config and a listener so that the listener's tracker loads the config only when
 * run, on whatever thread executes the task.
 */
package com.apptimize;

import org.json.JSONObject;

class ErrorRunnable implements Runnable {
    final ScreenTrackerChannelListener listener;
    final JSONObject obj;

    ErrorRunnable(ScreenTrackerChannelListener listener, JSONObject obj) {
        this.listener = listener;
        this.obj = obj;
    }

    @Override
    public void run() {
        listener.tracker.loadConfig(obj);
    }
}
