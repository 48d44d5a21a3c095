/*
 * Holds the application context, the options and a ConfigHolder, and fills many roles itself,
 * since every role getter returns this. It is the clock, using wall time, and the service callback
 * whose onActive and onInactive set the flag read by isActive. The reporting overloads all end in
 * a warning log line.
 */
package com.apptimize;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Executor;

class AppContext implements Clock, ServiceCallback {
    private static final String TAG = AppContext.class.getSimpleName();
    private final Context context;
    private final ApptimizeOptions options;
    private final ConfigHolder config;
    /**
     * Volatile, so a change made by onActive or onInactive is seen by isActive on any thread.
     */
    private volatile boolean active;

    AppContext(Context context, ApptimizeOptions options) {
        // Prefers the application context so no Activity is held; if getApplicationContext returns
        // null, the given context is kept.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
        // Built last, so context and options are already set when ConfigHolder receives this.
        this.config = new ConfigHolder(this);
    }

    Context getContext() { return context; }
    ApptimizeOptions getOptions() { return options; }
    ConfigHolder getConfig() { return config; }
    Clock getClock() { return this; }
    AppContext getScheduler() { return this; }
    AppContext getDispatcher() { return this; }
    AppContext getProcessInfo() { return this; }
    AppContext getEvents() { return this; }
    AppContext getEventRecorder() { return this; }
    AppContext getEventTracker() { return this; }
    AppContext getEventLog() { return this; }
    AppContext getEventReporter() { return this; }
    AppContext getReporter() { return this; }
    AppContext getErrorReporter() { return this; }
    AppContext getLogger() { return this; }

    @Override
    public long now() { return System.currentTimeMillis(); }

    long currentTime() { return now(); }

    void execute(Executor executor, Runnable task) { executor.execute(task); }

    boolean isPrimary() { return EnvironmentUtils.isMainProcess(context); }

    // The Service elects one active process
    boolean isActive() { return active; }

    @Override
    public void onActive() { active = true; }

    @Override
    public void onInactive() { active = false; }

    /**
     * Logs a warning but does not throw; the exception is created only to carry a stack trace.
     */
    void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.warn(TAG, "called on the main thread", new IllegalStateException());
        }
    }

    void report(EventType type, Object payload) {
        // A Throwable payload becomes the log's exception and is left out of the text; any other
        // payload, null included, is appended after a space, so a null payload gives the type
        // followed by " null".
        Log.warn(TAG, type + (payload instanceof Throwable ? "" : " " + payload), payload instanceof Throwable ? (Throwable) payload : null);
    }

    void report(EventType type) { report(type, null); }
    void record(EventType type) { report(type, null); }
    void track(EventType type) { report(type, null); }
    void logEvent(EventType type) { report(type, null); }
    void logEvent(EventType type, Object payload) { report(type, payload); }

    void log(String tag, String message, String detail) { Log.warn(tag, message + " " + detail); }
    void report(String tag, String message, String detail) { log(tag, message, detail); }
}
