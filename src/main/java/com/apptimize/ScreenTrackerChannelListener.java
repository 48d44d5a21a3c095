/*
 * Routes channel callbacks to a ScreenTracker. Changes update its monitor and removal closes it.
 * Loads are handed to the dispatcher's execute and notices to its schedule, each wrapped with this
 * listener and the message. Info schedules a flush, and data goes to the resource provider.
 */
package com.apptimize;

import org.json.JSONObject;

class ScreenTrackerChannelListener implements ChannelListener {
    final ScreenTracker tracker;

    ScreenTrackerChannelListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void handleChange(JSONObject obj) {
        tracker.monitor.update(obj);
    }

    @Override
    public void handleRemoval(JSONObject obj) {
        tracker.monitor.close();
    }

    @Override
    public void handleLoad(JSONObject obj) {
        tracker.taskDispatcher.execute(new EventRunnable(this, obj));
    }

    @Override
    public void handleInfo(JSONObject obj) {
        tracker.scheduleFlush();
    }

    @Override
    public void handleNotice(JSONObject obj) {
        tracker.taskDispatcher.schedule(new ErrorRunnable(this, obj));
    }

    @Override
    public void handleData(JSONObject obj) {
        tracker.resourceProvider.handle(obj);
    }

    @Override
    public void onChanged() {
        tracker.scheduleFlush();
        // The flush is scheduled before the monitor is reset.
        tracker.monitor.reset();
    }
}
