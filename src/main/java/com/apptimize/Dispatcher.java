package com.apptimize;

// Hands the events of view state changes on: runnable events run on the main thread
final class Dispatcher {
    private static final String TAG = Dispatcher.class.getSimpleName();
    private final ScreenTracker tracker;

    Dispatcher(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    void dispatch(Object event) {
        if (event instanceof Runnable) {
            tracker.taskDispatcher.execute((Runnable) event);
        } else {
            Log.debug(TAG, String.valueOf(event));
        }
    }
}
