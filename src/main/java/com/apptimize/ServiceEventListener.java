package com.apptimize;

import org.json.JSONObject;

class ServiceEventListener implements MessageHandler {
    final ScreenTracker tracker;

    private ServiceEventListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onUpdate(JSONObject obj) {
        tracker.monitor.update(obj);
    }

    @Override
    public void onClose(JSONObject obj) {
        tracker.monitor.close();
    }

    @Override
    public void onEvent(JSONObject obj) {
        tracker.environment.execute(new EventRunnable(this, obj));
    }

    @Override
    public void onStart(JSONObject obj) {
        tracker.scheduleFlush();
    }

    @Override
    public void onError(JSONObject obj) {
        tracker.environment.schedule(new ErrorRunnable(this, obj));
    }

    @Override
    public void onMessage(JSONObject obj) {
        tracker.resourceProvider.handle(obj);
    }

    @Override
    public void onReset() {
        tracker.scheduleFlush();
        tracker.monitor.reset();
    }
}
