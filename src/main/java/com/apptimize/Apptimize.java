/*
 * Static entry point whose state lives in static fields; lock guards setup, runTest, forceVariant,
 * disable and the listener and attribute setters. setup builds the runtime once: context,
 * preference and device-state stores, per-key storage, API client, event sync, experiment manager,
 * a periodic config fetch and a sync client, published as testManager. Before that, attributes and
 * listeners wait in the pending fields. Without a manager, track and flush do nothing, getValue
 * returns the variable's default and getTestInfo an empty map.
 */
package com.apptimize;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public final class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean isNewEnrollment);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * Lock-free readers copy testManager into a local first, so a whole call sees one manager or
     * none.
     */
    static final Object lock = new Object();
    static final String logTag = Apptimize.class.getSimpleName();
    static int flowState;
    static int controlFlag;
    static int initState;
    /**
     * Set once setup has passed property validation; its presence makes each later setup return at
     * once.
     */
    static AppContext core;
    static DeviceStateStore state;
    static ActivityLifecycleSource lifecycleTracker;
    static ExperimentApplier experimentApplier;
    static ScreenTracker screenTracker;
    /**
     * Null before setup, when setup found the library disabled, and after disable.
     */
    static ApptimizeManager testManager;
    /**
     * Set by forceVariant and not cleared here; runTest uses it to choose the forced path when
     * there is no manager.
     */
    static boolean usingForcedVariants;
    static final Map<String, String> forcedVariants = new HashMap<String, String>();
    /**
     * Settings, the run listener and the processed listeners queued here before setup are handed
     * to the manager by setup and then cleared.
     */
    static final Map<String, Object> pendingSettings = new HashMap<String, Object>();
    static OnExperimentRunListener pendingRunListener;
    static final List<OnExperimentsProcessedListener> pendingProcessedListeners = new ArrayList<OnExperimentsProcessedListener>();
    private static boolean disabled;
    /**
     * Default for both the fetch and the upload interval when the properties give none: 60000 ms,
     * one minute.
     */
    private static final long DEFAULT_INTERVAL = 60000L;

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        synchronized (lock) {
            // A second call, even with another key, is ignored once core is set.
            if (core != null) {
                return;
            }
            Properties properties = options.getProperties();
            Long fetchInterval;
            Long uploadInterval;
            try {
                // Invalid properties log the error and return before core is set, so a later setup
                // can try again.
                ApptimizeManager.validateProperties(properties);
                fetchInterval = ApptimizeManager.getIntervalOption(properties);
                uploadInterval = ApptimizeManager.getAlternateIntervalOption(properties);
            } catch (ApptimizeException e) {
                Log.error(logTag, e.getMessage(), e);
                return;
            }
            ConditionUtil.identifier = context.getPackageName();
            core = new AppContext(context, options);
            PreferenceStore.init(core);
            state = new DeviceStateStore(core.getContext(), false);
            state.setListener(core);
            // When already disabled, only the starter runs: no manager is created and the pending
            // queues are kept.
            if (isDisabled()) {
                new ApptimizeStarter(context, options.getProperties()).start();
                return;
            }
            Context app = core.getContext();
            // Events and sessions are kept in separate stores named by the app key, so different
            // keys do not share them.
            Storage events = new Storage(new ConfigStore(app, "events-" + appKey));
            Storage sessions = new Storage(new ConfigStore(app, "session-" + appKey));
            String server = options.getServerOverride();
            ApiClient apiClient = new ApiClient(options, new Random(), new AppSettings(EnvironmentUtils.getAppVersion(app)),
                    appKey, core, new NetworkConnectivity(app));
            PropertyMap attributes = new PropertyMap();
            CustomEventSource customEvents = new CustomEventSource();
            EventSyncManager eventSync = new EventSyncManager(events, attributes, customEvents, registered -> { },
                    core, events.getQueue(), new TaskExecutor(ThreadPools.executor));
            StatePersister persister = new StatePersister(apiClient, options, uploadInterval != null ? uploadInterval : DEFAULT_INTERVAL);
            String deviceId = EnvironmentUtils.getDeviceId(app, core);
            // A copy, so clearing pendingSettings below leaves the manager's attributes intact;
            // the user id is read from it under SettingKeys.ID and must be a String.
            Map<String, Object> attributesSoFar = new HashMap<String, Object>(pendingSettings);
            String userId = (String) attributesSoFar.get(SettingKeys.ID);
            ExperimentManager manager = new ExperimentManager(new ExperimentStore(sessions, core, false), eventSync,
                    customEvents, new MetricsRecorder(), attributes, new FeatureFlagStore(), new VariantStore(),
                    new EnrollmentStore(), pendingRunListener, pendingProcessedListeners, new ApptimizeConfig(new HashMap<String, Object>()),
                    userId, appKey, attributesSoFar,
                    new HashMap<String, Object>(), sessions, events, Apptimize::applyConfig, persister, app, core, new MetadataHolder(),
                    true, ApptimizeManager.isPrimaryFlagSet(properties));
            // The fetch repeats at the configured interval or every minute, and starts before the
            // sync client, which receives the task.
            PeriodicTask fetch = new PeriodicTask(ThreadPools.scheduler, new ConfigFetchTask(apiClient, manager, core), null);
            fetch.setInterval(fetchInterval != null ? fetchInterval : DEFAULT_INTERVAL);
            fetch.start();
            // With no override, the empty URI gives a null host and port -1, and the sync client
            // is told that no server was given.
            Uri serverUri = Uri.parse(server != null ? server : "");
            SyncClient syncClient = new SyncClient(appKey, deviceId, userId,
                    new Transport(serverUri.getHost(), serverUri.getPort()), manager, fetch, core, server == null);
            testManager = new ApptimizeManager(manager, syncClient, core, context, appKey, events, sessions, options,
                    properties);
            syncClient.connect();
            ServiceBridge service = core.getConfig().getBridge();
            // core becomes the bridge's callback, so isActive follows what the service reports.
            service.setCallback(core);
            service.requestSync();
            // Cleared only on a full setup, once the manager holds the values.
            pendingSettings.clear();
            pendingRunListener = null;
            pendingProcessedListeners.clear();
        }
        // On the full path the starter runs after the lock is released; on the disabled path it
        // runs inside the lock.
        new ApptimizeStarter(context, options.getProperties()).start();
    }

    // The kill-switch lists of the device state come with each config update.
    static void applyConfig(ExperimentBase config) {
        // Passed to the manager as its config callback during setup, after state is created; a
        // JSON error is only logged.
        try {
            state.applyConfig(config.toJson());
        } catch (org.json.JSONException e) {
            Log.error(logTag, e.getMessage(), e);
        }
    }

    public static void runTest(String testName, ApptimizeTest test) {
        // The test method runs while lock is held, so it must not wait on another thread that
        // calls into this class; a returned exception is rethrown only after the lock is left.
        RuntimeException e;
        synchronized (lock) {
            // A forced variant needs the manager; without one the baseline runs
            e = testManager == null && usingForcedVariants ? ApptimizeManager.invokeTestMethod(test, null, testName, null)
                    : new TestFallbackSupplier(test, testName, core != null ? core.getOptions() : null).get();
        }
        if (e != null) {
            throw e;
        }
    }

    /**
     * Runs on the caller's thread without taking lock here.
     */
    public static void setUserId(String userId) {
        new UserIdSetter(userId).run();
    }

    public static void forceVariant(String testName, String variationMethodName) {
        synchronized (lock) {
            // Set before the task, so runTest takes the forced path even when no manager exists.
            usingForcedVariants = true;
            new ExperimentVariationTask(testName, variationMethodName).run();
        }
    }

    /**
     * core stays set, so after disable setup returns at once and the library stays off for the
     * process.
     */
    public static void disable() {
        synchronized (lock) {
            disabled = true;
            if (testManager != null) {
                testManager.getExperimentManager().shutdown();
                testManager = null;
            }
        }
    }

    static boolean isDisabled() {
        return disabled || (state != null && state.isInitialized());
    }

    /**
     * Sends a disconnect through the bridge and then disables; core must be set, which holds once
     * setup has passed validation.
     */
    static void onActivated() {
        Log.info(logTag, "disabled by configuration");
        core.getConfig().getBridge().sendDisconnect();
        disable();
    }

    static void noteCall(ApptimizeOptions options, CallSource source) {
        Log.verbose(logTag, String.valueOf(source));
    }

    /**
     * testManager is read once into a local, so the null check and the call use the same manager.
     */
    static <T> T getValue(ApptimizeVar<T> var) {
        ApptimizeManager manager = testManager;
        return manager != null ? manager.getValue(var) : var.defaultValue;
    }

    /**
     * Without a manager the event is dropped, not queued; the same holds for the other track
     * overloads.
     */
    public static void track(String eventName) {
        ApptimizeManager manager = testManager;
        if (manager != null) {
            manager.recordCount(eventName);
        }
    }

    public static void track(String eventName, double value) {
        ApptimizeManager manager = testManager;
        if (manager != null) {
            manager.recordMetricValue(eventName, value);
        }
    }

    public static void track(String eventName, Map<String, Object> attributes) {
        ApptimizeManager manager = testManager;
        if (manager != null) {
            manager.trackEvent(eventName, TrackedEventType.CUSTOM, attributes);
        }
    }

    /**
     * Before setup the value waits in pendingSettings, where a later call for the same name
     * replaces it.
     */
    public static void setUserAttribute(String name, Object value) {
        synchronized (lock) {
            if (testManager != null) {
                testManager.setAttribute(name, value);
            } else {
                pendingSettings.put(name, value);
            }
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        ApptimizeManager manager = testManager;
        return manager != null ? manager.getTestInfo() : Collections.<String, ApptimizeTestInfo>emptyMap();
    }

    /**
     * Only one run listener is kept; before setup a second call replaces the queued one.
     */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        synchronized (lock) {
            if (testManager != null) {
                testManager.setOnExperimentRunListener(listener);
            } else {
                pendingRunListener = listener;
            }
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            if (testManager != null) {
                testManager.addOnExperimentsProcessedListener(listener);
            } else {
                pendingProcessedListeners.add(listener);
            }
        }
    }

    /**
     * Before setup this removes a queued listener matched by equals; removing one never added does
     * nothing.
     */
    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            if (testManager != null) {
                testManager.removeOnExperimentsProcessedListener(listener);
            } else {
                pendingProcessedListeners.remove(listener);
            }
        }
    }

    /**
     * Does nothing before setup, after disable or when setup found the library disabled.
     */
    public static void flush() {
        ApptimizeManager manager = testManager;
        if (manager != null) {
            manager.flushTrackers();
        }
    }
}
