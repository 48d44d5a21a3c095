package com.apptimize;

/**
 * Updates the associated {@link ScreenTracker} when the callback
 * of the {@link ExperimentListener} is fired.
 */
class ListenerAdapter implements ExperimentListener {

    final ScreenTracker tracker;

    ListenerAdapter(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onFinished() {
        tracker.update(false);
    }

}
