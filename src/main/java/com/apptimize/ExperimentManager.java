/*
 * Coordinates experiment state for the app. It merges user, device and config attributes, hands
 * configurations and forced experiment IDs to a SnapshotPipeline, records enrollments and tracked
 * events into metrics and an event queue, and marks state dirty for persistence. Every config or
 * refresh call first builds a ConfigSnapshot of the current attributes, feature flags, custom
 * events, variant groups, metadata and config rank, then passes it to the pipeline with the
 * pending metric changes and the forced IDs. Most entry points check the volatile closed flag and
 * return early after shutdown, and most state access is synchronized on the manager instance.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the enrollment bookkeeping and forwards event tracking for a single app key; the pipeline
 * holds the resolved experiment state that most getters here read back.
 */
public class ExperimentManager {
    /**
     * Log tag passed to every Log call in this class.
     */
    static final String TAG = ExperimentManager.class.getSimpleName();

    /** String table, decoded when the class is loaded. */
    private static final String[] F;

    static {
        // One slot per string the class uses: log messages, property keys, a reflection class name
        // and method names, all looked up by index into F.
        String[] table = new String[58];
        for (int index = 0; index < table.length; index++) {
            table[index] = decode("");
        }
        F = table;
    }

    /**
     * XORs each character with one of five masks chosen by its position modulo five, so positions
     * 0, 5, 10 and so on share a mask. For example, index 7 gives 7 % 5 = 2 and so mask 97.
     * Applying the same masks a second time restores the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 86;
                    break;
                default:
                    mask = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Supplies the clock, the process info that decides whether pending counts are handled
     * locally, and the event recorder used for the first-launch event.
     */
    private AppContext appContext;
    private final Context context;
    private final Clock clock;

    private final ApptimizeConfig config;
    private MetadataHolder metadata;
    /**
     * Experiment IDs already counted as enrolled under the current state. Set.add returning true
     * marks the first sighting in enroll and participate. updateState clears the set, so each ID
     * is recorded again at most once per state update.
     */
    private final Set<Long> enrolledIds = new HashSet<>();
    private final String appKey;
    /**
     * Restored from the stored snapshot at construction or started empty. Passed to every pipeline
     * call and written back to storage by saveExperiments.
     */
    private final Set<Long> forcedIds;
    final MetricsRecorder metrics;
    private final ExperimentStore experimentStore;
    private final EnrollmentStore enrollments;
    private final boolean debugMode;

    /**
     * Copy-on-write lists let the notify loops and the unsynchronized add and remove of processed
     * listeners run without holding the manager lock.
     */
    List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList<>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    private List<ExperimentTracker> trackers = new CopyOnWriteArrayList<>();
    private Apptimize.OnExperimentRunListener runListener;

    /**
     * Static analytics methods found by loadReflectionHooks. invokeExperimentCallbacks needs both
     * of them to be non-null.
     */
    private Method trackMethod = null, listMethod = null;
    /**
     * Running total changed by incrementPending in the primary process only. When the total
     * returns to zero, the pipeline is rolled back.
     */
    private int pendingCount = 0;
    /**
     * Volatile so that methods outside the lock see shutdown's write without synchronizing.
     */
    volatile boolean closed = false;

    private final PropertyMap attributes;
    private final FeatureFlagStore featureFlags;
    private final VariantStore variants;
    private final CustomEventSource customEventSource;

    final boolean trackingEnabled;
    final EventSyncManager eventQueue;
    final StatePersister persister;

    /**
     * Stays null when the method lookup in the constructor throws NoSuchMethodException.
     */
    private CallbackProxy callbackProxy;
    /**
     * Runs the async config enqueue and the run-listener notifications on the shared thread pool.
     */
    private final TaskExecutor executor;
    /**
     * Holds the current experiment snapshot, the active IDs and the state listeners. Most reads
     * and writes of experiment state go through it.
     */
    private final SnapshotPipeline coordinator;

    public ExperimentManager(ExperimentStore experimentStore,
                             EventSyncManager eventQueue,
                             CustomEventSource customEventSource,
                             MetricsRecorder metrics,
                             PropertyMap attributes,
                             FeatureFlagStore featureFlags,
                             VariantStore variants,
                             EnrollmentStore enrollments,
                             Apptimize.OnExperimentRunListener runListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             ApptimizeConfig config,
                             String userId,
                             String appKey,
                             Map<String, Object> customAttributes,
                             Map<String, Object> initialDeviceAttributes,
                             Storage sessionStorage,
                             Storage eventStorage,
                             UpdateListener updateListener,
                             StatePersister persister,
                             Context context,
                             AppContext appContext,
                             MetadataHolder metadata,
                             boolean trackingEnabled,
                             boolean debugMode) {
        // The clock is taken first because it is passed to the pipeline and used for every
        // enrollment and assignment timestamp.
        this.clock = appContext.getClock();

        this.experimentStore = experimentStore;
        this.eventQueue = eventQueue;
        this.customEventSource = customEventSource;
        this.metrics = metrics;
        this.attributes = attributes;
        this.featureFlags = featureFlags;
        this.variants = variants;
        this.enrollments = enrollments;

        this.config = config;
        this.appKey = appKey;
        this.persister = persister;
        this.context = context;
        this.appContext = appContext;
        this.runListener = runListener;
        // A null list of processed listeners is allowed and leaves the field empty.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }

        this.trackingEnabled = trackingEnabled;
        this.metadata = metadata;
        this.debugMode = debugMode;

        executor = new TaskExecutor(ThreadPools.executor);
        // Hooks are looked up before the initial refresh at the end of the constructor, so a new
        // enrollment during that first pass can already report to analytics.
        loadReflectionHooks();
        try {
            // The proxy is built from the process info. In a non-primary process, incrementPending
            // forwards through it instead of changing the local count.
            callbackProxy = new CallbackProxyBuilder(this)
                    .forMethod(F[49], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(appContext.getProcessInfo());
        } catch (NoSuchMethodException nme) {
            Log.errorWithCause(TAG, F[47], nme);
        }
        variants.setSessionProvider(new SessionProvider(this));
        // These update listeners go to the pipeline in this order: metadata reset, the variant
        // store's listener, then the caller's listener.
        List<UpdateListener> updateListeners = new ArrayList<>();
        updateListeners.add(new MetadataResetListener(metadata));
        updateListeners.add(variants.getUpdateListener());
        updateListeners.add(updateListener);

        coordinator = new SnapshotPipeline(
                experimentStore,
                sessionStorage, eventStorage,
                updateListeners,
                this,
                metadata,
                featureFlags,
                userId,
                appKey,
                appContext,
                clock
        );

        // Registration comes after the pipeline exists, so the persister is handed a fully wired
        // manager.
        persister.register(this);

        coordinator.addListener(new CoordinatorListener(this));

        // Restore the forced experiment IDs from the stored session, if there is one
        ExperimentSnapshot currentSession = experimentStore.load();
        // forcedIds is final and must be assigned on both branches before refresh runs, because
        // refresh passes it to the pipeline.
        if (currentSession != null) {
            forcedIds = currentSession.getForcedIds();
            Log.info(TAG, F[48] + forcedIds.toString());
        } else {
            forcedIds = new HashSet<>();
        }

        checkFirstRun();
        // The initial attribute maps are merged by this first refresh, not stored separately.
        refresh(customAttributes, initialDeviceAttributes);
    }

    /**
     * Uses RefreshCallback as the completion step. Attribute-change paths call refreshWithCallback
     * with their own callback instead.
     */
    private synchronized void refresh(Map<String, Object> customAttributes,
                                      Map<String, Object> deviceAttributes) {
        refreshWithCallback(customAttributes, deviceAttributes, new RefreshCallback(this));
    }

    /* When the Coordinator's state has been resolved, finish processing based on the new attributes */
    private synchronized void refreshWithCallback(Map<String, Object> customAttributes,
                                                  Map<String, Object> deviceAttributes,
                                                  final Runnable callback) {
        // The non-short-circuit | makes both scopes merge even when the user merge already
        // reported a change. With || the device map would be skipped whenever the first merge
        // returned true.
        final boolean resync = attributes.mergeValues(AttributeScope.USER, customAttributes) | attributes.mergeValues(AttributeScope.DEVICE, deviceAttributes);
        // Metric changes are captured before the snapshot, and both go to the pipeline together
        // with the resync flag in the callback.
        ChangeSet changes = metrics.getChanges();
        ConfigSnapshot snapshot = buildSnapshot();
        coordinator.applyOrRun(changes, forcedIds, snapshot, new StateResolvedCallback(this, resync, changes, callback));
    }

    /**
     * Runs with the resolved state: refreshes the assignment times for the active IDs, resends the
     * IDs when attributes changed, and then decides whether to persist.
     */
    synchronized void applyState(boolean resync, ChangeSet changes) {
        Log.debug(TAG, F[51]);
        ExperimentState state = getState();
        if (state != null) {
            enrollments.updateAssignments(state.getActiveIds(), clock.now());
        }

        if (resync) {
            eventQueue.sendIds(getActiveIds());
        }

        // Persist only if the changes are newer than the recorded metrics or events are pending
        if (changes.getSequence() > metrics.getSequence() || eventQueue.hasPendingEvents()) {
            persister.persistNow();
        }
    }

    /**
     * Unlike applyConfig, this queues the config in the pipeline and passes the explicitly flag
     * along.
     */
    synchronized void enqueueConfig(ExperimentConfig config, String oldEtag, String newEtag, boolean explicitly) {
        if (closed) {
            return;
        }
        ChangeSet changes = metrics.getChanges();
        ConfigSnapshot snapshot = buildSnapshot();
        coordinator.enqueue(config, oldEtag, newEtag, explicitly, changes, forcedIds, snapshot);
    }

    /**
     * Hand a configuration to the coordinator on a background thread.
     *
     * @param config Experiment configuration
     * @param oldEtag Old ETag of the configuration
     * @param newEtag New ETag of the configuration
     */
    void enqueueConfigAsync(final ExperimentConfig config, final String oldEtag, final String newEtag, final boolean explicitly) {
        // No closed check happens here. The task only carries the arguments to the executor.
        executor.execute(new EnqueueConfigTask(this, config, oldEtag, newEtag, explicitly));
    }

    /**
     * Apply a configuration fetched from the server.
     *
     * @param config Experiment configuration
     * @param oldEtag Old ETag of the configuration
     * @param newEtag New ETag of the configuration
     */
    public synchronized void applyConfig(final ExperimentConfig config,
                                         final String oldEtag,
                                         final String newEtag) {
        if (closed) {
            return;
        }
        ChangeSet changes = metrics.getChanges();
        ConfigSnapshot snapshot = buildSnapshot();
        coordinator.applyUpdate(config, oldEtag, newEtag, changes, forcedIds, snapshot);
    }

    /**
     * Commit the given configuration to the coordinator.
     */
    public synchronized void commitConfig(ExperimentConfig config) {
        if (closed) {
            return;
        }
        coordinator.commit(config);
    }

    /**
     * Ask the coordinator to revert its state.
     */
    public synchronized void revertConfig() {
        if (closed) {
            return;
        }
        coordinator.revert();
    }

    /**
     * Called after the pipeline settles on new state. Clearing enrolledIds lets participate and
     * enroll count each experiment once again under the new state.
     */
    synchronized void updateState(boolean resync, ChangeSet changes) {
        enrolledIds.clear();
        // A resync acknowledges with -1. Otherwise the current config rank is sent, which requires
        // a current session to exist when resync is false.
        if (resync) {
            eventQueue.sendAcknowledged(-1, getActiveIds());
        } else {
            int lastSeq = getCurrentSession().getConfig().getRank();
            eventQueue.sendAcknowledged(lastSeq, getActiveIds());
        }

        enrollments.updateAssignments(getActiveIds(), clock.now());

        // The pipeline's allocation diffs and diffs are applied to the metrics before the config
        // attributes are merged.
        metrics.accept(changes.getAllocationDiffs(), changes.getDiffs());

        Map commonAttributes;
        try {
            commonAttributes = config.getCommonAttributes();
        } catch (RuntimeException e) {
            Log.warnWithCause(TAG, F[32], e);
            commonAttributes = new HashMap<>();
        }

        if (attributes.mergeValues(AttributeScope.CONFIG, commonAttributes)) {
            eventQueue.sendIds(getActiveIds());
        }

        // The state is marked dirty, then a save and a sync are submitted to the worker pool
        // without waiting for either.
        persister.markDirty();
        scheduleSave();
        scheduleSync();
    }

    final synchronized void scheduleSave() {
        ThreadPools.workerPool.submit(new SaveTask(this));
    }

    final synchronized void scheduleSync() {
        ThreadPools.workerPool.submit(new SyncRunnable(this));
    }

    /**
     * The sequence is 0 when there is no current session. For example, a session whose config rank
     * is 12 produces a snapshot with sequence 12.
     */
    final synchronized ConfigSnapshot buildSnapshot() {
        int sequence = 0;
        if (getCurrentSession() != null) {
            sequence = getCurrentSession().getConfig().getRank();
        }
        return new ConfigSnapshot(
            this.config,
            this.getAttributes(),
            this.getDefaultAttributes(),
            getFeatureFlags(),
            getCustomEvents(),
            getVariantGroups(),
            metadata.getValues(),
            sequence
        );
    }

    /**
     * Add an experiment to the forced set.
     */
    public synchronized void addForcedExperiment(Long id) {
        // Adding an ID that is already present leaves the set unchanged, but the refresh and save
        // still run. The refresh passes empty attribute maps, so only the forced set differs.
        if (closed) {
            return;
        }
        forcedIds.add(id);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        // The save runs after refresh so the stored snapshot gets the updated forced IDs.
        saveExperiments();
    }

    /**
     * Remove an experiment from the forced set.
     */
    public synchronized void removeForcedExperiment(Long id) {
        if (closed) {
            return;
        }
        // Removing an absent ID still triggers the refresh and the save.
        forcedIds.remove(id);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveExperiments();
    }

    /**
     * Clear the forced set.
     */
    public synchronized void clearForcedExperiments() {
        if (closed) {
            return;
        }
        // An empty forced set is written to storage as well.
        forcedIds.clear();
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveExperiments();
    }

    /**
     * Add an experiment listener.
     */
    public synchronized void addListener(ExperimentListener listener) {
        experimentListeners.add(listener);
    }

    /**
     * Add a tracker for enrollments and events.
     */
    public synchronized void addTracker(ExperimentTracker tracker) {
        trackers.add(tracker);
    }

    /**
     * State listeners are kept by the pipeline, not by this manager.
     */
    public synchronized void addStateListener(StateListener listener) {
        coordinator.addListener(listener);
    }

    /**
     * Enrolled variables are added after the others, so when both maps share a name, the enrolled
     * variable wins. With no state, the result is an empty map.
     */
    public synchronized Map<String, ExperimentVariable> getVariables(VariableSource source) {
        Map<String, ExperimentVariable> variables = new HashMap<>();
        ExperimentState state = getState();
        if (state != null) {
            variables.putAll(state.getOtherVariables());
            variables.putAll(state.getEnrolledVariables());
        }
        return variables;
    }

    /**
     * Store the current session with the forced experiment IDs.
     */
    public synchronized void saveExperiments() {
        if (this.closed) {
            return;
        }
        ExperimentSnapshot snapshot = experimentStore.load();
        if (snapshot != null) {
            ExperimentSnapshot forced = snapshot.withForcedIds(forcedIds);
            experimentStore.save(forced);
        } else {
            Log.warn(TAG, F[23]);
        }
    }

    /**
     * Store the current session with the clock's current value.
     */
    public synchronized void saveWithTimestamp() {
        if (this.closed) {
            return;
        }
        ExperimentSnapshot snapshot = experimentStore.load();
        if (snapshot != null) {
            experimentStore.save(snapshot.withTimestamp(clock.now()));
        } else {
            Log.warn(TAG, F[22]);
        }
    }

    /**
     * Get the ID of the stored session.
     */
    public synchronized Long getCurrentId() {
        ExperimentSnapshot snapshot = experimentStore.load();
        if (snapshot != null) {
            return snapshot.getId();
        } else {
            return null;
        }
    }

    /**
     * In a non-primary process, the increment goes through the callback proxy and the local count
     * is left untouched. In the primary process, +1 then -1 brings the count back to 0, and the
     * pipeline rollback then runs under the manager lock.
     */
    private void incrementPending(final Integer incr) {
        Log.verbose(TAG, F[46] + incr);
        if (!appContext.getProcessInfo().isPrimary()) {
            // Forward the change through the proxy
            callbackProxy.invoke(F[44], incr);
            return;
        }
        pendingCount += incr.intValue();
        Log.verbose(TAG, F[45] + pendingCount);
        if (this.pendingCount == 0) {
            synchronized (this) {
                coordinator.rollback();
            }
        }
    }

    public void registerInitializer(Registrar registrar) {
        registrar.register(new RegistrarCallback(this));
    }

    /**
     * Batches go straight to the event queue. applyBindings sends them and removeBindings reports
     * them as sent.
     */
    public void applyBindings(List<AttributeMap> items) {
        if (closed) {
            return;
        }
        eventQueue.sendBatch(items);
    }

    public void removeBindings(List<AttributeMap> items) {
        if (closed) {
            return;
        }
        eventQueue.onBatchSent(items);
    }

    /**
     * Looks up the enrolled variables first and then the others. A hit among the others logs a
     * developer warning, with different text for DeprecatedVariable. Returns null when closed,
     * when there is no state or when the name is unknown.
     */
    public ExperimentVariable getVariable(String name) {
        if (closed) {
            return null;
        }
        Long enrolledId = null;
        try {
            synchronized (this) {
                ExperimentState state = getState();
                if (state != null) {
                    // The enrolled ID is looked up by name whichever map answers, so trackers can
                    // be told even when an unenrolled variable is returned.
                    enrolledId = state.getIdsByName().get(name);
                    ExperimentVariable trackedVar = state.getEnrolledVariables().get(name);
                    if (trackedVar != null) {
                        return trackedVar;
                    } else {
                        ExperimentVariable var = state.getOtherVariables().get(name);
                        if (var != null) {
                            if (var instanceof DeprecatedVariable) {
                                Log.developerWarning(TAG,
                                        F[55] + Action.describe(name)
                                                + F[56]);
                            } else {
                                Log.developerWarning(TAG,
                                        F[53] + Action.describe(name)
                                                + F[54]);
                            }
                        }
                        return var;
                    }
                }
                return null;
            }
        } finally {
            // This finally runs after the synchronized block has exited, so trackers are notified
            // without the manager lock held, including on the early return inside the block.
            if (enrolledId != null) {
                notifyExperimentEnrolled(enrolledId);
            }
        }
    }

    /**
     * Iterates a snapshot of the copy-on-write list, so trackers added during the loop are not
     * called this time.
     */
    private void notifyExperimentEnrolled(long enrolledId) {
        for (ExperimentTracker tracker : trackers) {
            tracker.onEnrolled(enrolledId);
        }
    }

    private void notifyEventTracked(String eventName, TrackedEventType eventType, Map<String, Object> properties) {
        for (ExperimentTracker tracker : trackers) {
            tracker.onEvent(eventName, eventType, properties);
        }
    }

    /**
     * Only acts when the state's origin config is an ExperimentConfig that holds the variant. A
     * new enrollment reports to analytics, and the run listener, if one is set, is notified
     * asynchronously through the executor.
     */
    private synchronized void refreshParticipation(Long enrolledId,
                                                   boolean isNewEnrollment) {
        ExperimentState state = getState();
        if (state == null) {
            return;
        }
        ExperimentBase info = state.getOrigin().getConfig();
        if (info instanceof ExperimentConfig) {
            Experiment experiment = ((ExperimentConfig) info).findByVariantId(enrolledId);
            if (isNewEnrollment && experiment != null) {
                invokeExperimentCallbacks(experiment);
            }
            if (runListener != null && experiment != null) {
                executor.execute(new ExperimentRunTask(this, experiment, isNewEnrollment));
            }
        }

    }

    /**
     * The listener is read under the lock but called outside it, so listener code never runs while
     * holding the manager lock. A listener cleared by setRunListener(null) before the task runs is
     * not called.
     */
    void notifyExperimentRun(Experiment experiment, boolean isNewEnrollment) {
        Apptimize.OnExperimentRunListener listener;
        synchronized (this) {
            listener = runListener;
        }
        if (listener != null) {
            String experimentName = experiment.getName();
            String variantName = experiment.getVariantName();
            listener.onExperimentRun(experimentName, variantName, isNewEnrollment);
        }
    }

    /**
     * Register user enrollment in the given experiment.
     *
     * @param experimentName The name of the experiment to enroll in
     */
    public synchronized void enroll(String experimentName) {
        if (closed) {
            return;
        }
        ExperimentState state = getState();
        if (state == null) {
            return;
        }

        Long enrolledExperimentId = state.getIdsByName().get(experimentName);
        if (enrolledExperimentId == null) {
            return;
        }

        if (!state.getEnrolledVariables().containsKey(experimentName)) {
            return;
        }

        // The putIfAbsent result becomes the new-enrollment flag for the participation refresh.
        // The metrics and timestamp are recorded only the first time enrolledIds sees the ID.
        boolean isNewEnrollment = enrollments.putIfAbsent(enrolledExperimentId, clock.now());
        refreshParticipation(enrolledExperimentId, isNewEnrollment);
        if (enrolledIds.add(enrolledExperimentId)) {
            metrics.recordEnrollment(enrolledExperimentId);
            eventQueue.sendTimestamp(enrolledExperimentId);
            persister.markDirty();
        }
    }

    /**
     * Register user enrollment in the given experiment.
     */
    public void participate(long experimentId) {
        if (closed) {
            DebugLog.log(F[37] + experimentId);
            return;
        }

        DebugLog.log(F[35] + experimentId);

        // An ID seen before only refreshes participation
        synchronized (this) {
            // The ID stays in enrolledIds once added here, even if the second block below throws.
            if (!enrolledIds.add(experimentId)) {
                DebugLog.logValue(F[34], Long.valueOf(experimentId));
                if (getActiveIds().contains(experimentId)) {
                    DebugLog.logValue(F[33], Long.valueOf(experimentId));
                    refreshParticipation(experimentId, false);
                }
                return;
            }
        }

        // The lock is released between the two blocks, so the first-sighting check and the
        // recording are separate critical sections.
        try {
            synchronized (this) {
                metrics.recordEnrollment(experimentId);

                // Only active IDs get a timestamp event, an enrollment time and a participation
                // refresh. markDirty runs either way.
                if (getActiveIds().contains(experimentId)) {
                    DebugLog.logValue(F[36], Long.valueOf(experimentId));
                    eventQueue.sendTimestamp(experimentId);

                    boolean isNewEnrollment = enrollments.putIfAbsent(experimentId, clock.now());
                    refreshParticipation(experimentId, isNewEnrollment);
                }
                persister.markDirty();
            }
        } finally {
            notifyExperimentEnrolled(experimentId);
        }
    }

    /**
     * Track a metrics event.
     *
     * @param eventName Event name
     * @param eventValue Event value
     */
    public void recordMetric(String eventName,
                                  double eventValue) {
        if (closed) {
            return;
        }
        synchronized (this) {
            metrics.add(eventName, eventValue);
            Map<String, Object> properties = new HashMap<>();
            properties.put(F[57], eventValue);
            eventQueue.trackEvent(eventName, TrackedEventType.CUSTOM, properties);
            notifyEventTracked(eventName, TrackedEventType.CUSTOM, properties);
            persister.markDirty();
        }
    }

    /**
     * Track a count event.
     *
     * @param eventName
     *            Event name
     */
    public void recordCount(String eventName) {
        if (closed) {
            return;
        }
        synchronized (this) {
            metrics.add(eventName, 1.0);

            Map<String, Object> properties = new HashMap<>();
            eventQueue.trackEvent(eventName, TrackedEventType.CUSTOM, properties);
            notifyEventTracked(eventName, TrackedEventType.CUSTOM, properties);
            persister.markDirty();
        }
    }

    /**
     * Track an event on the server.
     *
     * @param eventName Event name
     * @param eventType Event Type
     * @param properties Event properties
     */
    public void trackEventWithProperties(
            String eventName,
            TrackedEventType eventType,
            Map<String, Object> properties) {
        if (closed) {
            return;
        }
        if (eventName == null) {
            throw new NullPointerException(F[50]);
        }
        notifyEventTracked(eventName, eventType, properties);
        synchronized (this) {
            if (eventType != TrackedEventType.SCREEN_VIEW && eventType != TrackedEventType.SESSION_END) {
                // The metric key is the type's prefix followed by the built name. For a CUSTOM
                // event, buildEventName returns eventName unchanged, so the key is the prefix plus
                // eventName.
                metrics.add(eventType.getV3Prefix() + buildEventName(eventName, eventType, properties), 1.0);
            }

            eventQueue.trackEvent(eventName, eventType, properties);
            persister.markDirty();
        }
    }

    /**
     * @return an event name based on the name of the event and its properties
     */
    private static String buildEventName(String eventName, TrackedEventType eventType, Map<String, Object> properties) {
        if (eventType == TrackedEventType.NAMED || eventType == TrackedEventType.NAMED_DETAILED) {
            String name = "";
            if (properties.containsKey(F[21])) {
                name += properties.get(F[18]);
            }
            // Whichever of these two checks matches first decides which optional middle part is
            // added; at most one of them is.
            if (F[20].equals(properties.get(F[15]))) {
                if (properties.containsKey(F[14])) {
                    if (name.length() > 0) {
                        name += F[9];
                    }
                    name += properties.get(F[12]);
                }
            } else if (F[10].equals(properties.get(F[7]))) {
                if (properties.containsKey(F[19])) {
                    if (name.length() > 0) {
                        name += F[16];
                    }
                    name += properties.get(F[13]);
                }
            }
            // The last part is prefixed by a separator unless it is the only part.
            if (properties.containsKey(F[8])) {
                if (name.length() > 0) {
                    name += F[17] + properties.get(F[11]) + "";
                } else {
                    name += properties.get(F[6]);
                }
            }
            return name;
        } else {
            return eventName;
        }
    }

    /**
     * Track a generic user event on the server.
     *
     * @param eventName
     *            Event name
     * @param userAttributes
     *            Custom attributes
     */
    public void recordAttributes(String eventName, Map<String, Object> userAttributes) {
        if (closed) {
            return;
        }
        synchronized (this) {
            eventQueue.trackSession(eventName, userAttributes);
            persister.markDirty();
        }
    }

    /**
     * Track an event on the server.
     *
     * @param eventName Event name
     */
    public void trackEvent(String eventName) {
        if (closed) {
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        notifyEventTracked(eventName, TrackedEventType.CUSTOM, properties);
        synchronized (this) {
            metrics.add(eventName, 1.0);
            eventQueue.trackEvent(eventName, TrackedEventType.CUSTOM, properties);
            persister.markDirty();
        }
    }

    /**
     * Track a metric event with the given value.
     */
    public void recordMetricValue(String eventName, double eventValue) {
        if (closed) {
            return;
        }
        synchronized (this) {
            metrics.setValue(eventName, eventValue);
            Map<String, Object> properties = new HashMap<>();
            properties.put(F[52], eventValue);
            eventQueue.trackEvent(eventName, TrackedEventType.CUSTOM, properties);
            notifyEventTracked(eventName, TrackedEventType.CUSTOM, properties);
            persister.markDirty();
        }
    }

    /**
     * Upload the stored state and events to the server.
     */
    public void syncWithServer() {
        if (closed) {
            return;
        }
        ExperimentSnapshot oldInfo;
        ChangeSet changes;
        Map<String, Object> userAttributes;
        Map<String, Object> deviceAttributes;
        long requestSequence;
        List storedEvents;
        List localExperimentIds;
        synchronized (this) {
            oldInfo = coordinator.currentInfo();
            if (oldInfo == null) {
                Log.notice(TAG, F[1]);
                return;
            }

            changes = metrics.getChanges();
            userAttributes = attributes.getValues();
            deviceAttributes = attributes.getUnqualifiedValues(AttributeScope.USER);
            requestSequence = metrics.getSequence();
            storedEvents = eventQueue.loadStoredEvents();
            localExperimentIds = oldInfo.getConfig().getKeys();
            if (localExperimentIds == null || localExperimentIds.size() == 0) {
                Log.notice(TAG, F[0]);
                return;
            }
        }

        // getState() takes the lock again briefly, so the state it passes can be newer than the
        // values read in the block above.
        HttpURLConnection connection = persister.upload(
                localExperimentIds,
                oldInfo,
                changes,
                userAttributes,
                deviceAttributes,
                requestSequence,
                storedEvents,
                getState()
        );

        // Only the changes captured before the upload are discarded, so metrics recorded during
        // the upload survive. A null connection keeps everything for the next sync.
        if (connection != null) {
            // Successful upload; drop the uploaded metrics and events
            metrics.discard(changes);
            eventQueue.handleUploadResponse(storedEvents, connection);
        }
    }

    /**
     * Shut the manager down.
     */
    public synchronized void shutdown() {
        closed = true;
        eventQueue.shutdown();
        metrics.close();
        persister.close();
    }

    // Information getters
    // ============================================

    /**
     * Get the list of experiments of the current state.
     */
    public synchronized List<ExperimentInfo> getExperiments() {
        if (closed) {
            return new ArrayList<>();
        }
        ExperimentState state = coordinator.getSnapshot();
        if (state == null) {
            return new ArrayList<>();
        } else {
            return state.getExperimentInfos();
        }
    }

    /**
     * Get the current session if one is active.
     */
    public synchronized ExperimentSnapshot getCurrentSession() {
        return coordinator.currentInfo();
    }

    /**
     * Set a user specific Property.
     *
     * @param key The key for the user Property to set.
     * @param value The value to set this user Property to.
     */
    public synchronized void setAttribute(String key, Object value) {
        setScopedAttribute(AttributeScope.USER, key, value);

    }

    /**
     * Set a user specific Property.
     *
     * @param scope Attribute scope
     * @param key The key for the user Property to set.
     * @param value The value to set this user Property to.
     */
    public synchronized void setScopedAttribute(AttributeScope scope, final String key,
                                                  final Object value) {
        setScopedAttributes(scope, new SingleAttributeMap(this, key, value));
    }

    /**
     * Set scoped attributes.
     *
     * @param scope Attribute scope
     * @param attributes Attributes to set
     */
    public synchronized void setScopedAttributes(AttributeScope scope, Map<String, Object> attributes) {
        if (closed) {
            return;
        }
        boolean changed = this.attributes.mergeValues(scope, attributes);
        if (changed) {
            ExperimentSnapshot snapshot = coordinator.currentInfo();
            if (snapshot != null) {
                if (snapshot.getConfig() instanceof ExperimentConfig) {
                    refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new AttributeChangeCallback(this));
                }
            }
        }
    }

    /**
     * Clear all attributes of a specific scope.
     */
    public synchronized void clearScopedAttributes(AttributeScope scope) {
        if (closed) {
            return;
        }
        attributes.removeKeys(scope);
        ExperimentSnapshot snapshot = coordinator.currentInfo();
        if (snapshot != null) {
            if (snapshot.getConfig() instanceof ExperimentConfig) {
                refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new AttributeClearCallback(this));
            }
        }
    }

    /**
     * A non-null detector result is treated as a first launch and recorded as FIRST_LAUNCH.
     */
    private synchronized void checkFirstRun() {
        if (FirstRunDetector.detect(context, appContext) != null) {
            appContext.getEventRecorder().record(EventType.FIRST_LAUNCH);
        }
    }

    /**
     * A missing class is logged as info and a missing method as an error. If only the second
     * lookup fails, trackMethod stays set while listMethod stays null.
     */
    private synchronized void loadReflectionHooks() {
        // Look up the analytics methods by reflection
        try {
            final Class<?> analyticsClass = Class.forName(F[40]);
            trackMethod = analyticsClass.getDeclaredMethod(F[42], String.class, Map.class);
            listMethod = analyticsClass.getDeclaredMethod(F[43], String.class, String[].class);
            Log.info(TAG, F[41]);
        } catch (final ClassNotFoundException e) {
            Log.info(TAG, F[38]);
        } catch (final NoSuchMethodException e) {
            Log.error(TAG, F[39]);
        }
    }

    /**
     * Tell the analytics integration that a user has enrolled in an experiment.
     *
     * @param experiment Experiment that was enrolled in
     */
    public synchronized void invokeExperimentCallbacks(Experiment experiment) {
        if (trackMethod == null || listMethod == null || !debugMode) {
            return;
        }

        try {
            final String analyticsPrefix = F[25];
            final String experimentName = experiment.getName();
            final String variantName = experiment.getVariantName();
            final Map<String, Object> params = new HashMap<>();
            params.put(F[29], experiment.getName());
            params.put(F[26], experiment.getVariantName());
            final String optionString =  "" + variantName;
            params.put(F[27], experimentName + optionString);
            trackMethod.invoke(null, analyticsPrefix, params);
            Map<String, ApptimizeTestInfo> allTestInfo = getTestInfo();

            List<String> tests = new ArrayList<>();

            // Collect the tests the user has participated in
            for (String testName : allTestInfo.keySet()) {
                ApptimizeTestInfo testInfo = allTestInfo.get(testName);
                if (testInfo.userHasParticipated()) {
                    final String label = testInfo.getTestName() + ""
                            + testInfo.getEnrolledVariantName();
                    tests.add(label);
                }
            }
            listMethod.invoke(null, analyticsPrefix, tests.toArray(new String[tests.size()]));
        } catch (final IllegalAccessException e) {
            Log.error(TAG, F[28]);
        } catch (final InvocationTargetException e) {
            Log.error(TAG, F[24]);
        }
    }

    /**
     * Get information about the active experiments, keyed by test name.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        Map<String, ApptimizeTestInfo> map = new HashMap<>();

        ExperimentSnapshot snapshot = coordinator.currentInfo();
        if (snapshot == null) {
            return Collections.unmodifiableMap(map);
        }
        ExperimentBase info = snapshot.getConfig();
        if (!(info instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(map);
        }
        ExperimentConfig experimentConfig = (ExperimentConfig) info;
        Map enrollmentTimes = enrollments.getRecordedValues();

        for (Long experimentId : getActiveIds()) {
            Experiment experimentInfo = experimentConfig.findByVariantId(experimentId);
            if (experimentInfo == null) {
                Log.error(TAG, F[31] + experimentId + F[30]);
                continue;
            }

            Date enrolledTimestamp = null;
            // The enrollment date stays null unless a time was recorded for this ID. The
            // activation date stays null unless the experiment has a start time.
            if (enrollmentTimes.containsKey(experimentId)) {
                enrolledTimestamp = new Date(((Long) enrollmentTimes.get(experimentId)).longValue());
            }

            Date activationTimestamp = null;
            if (experimentInfo.getStartTime() != null) {
                activationTimestamp = new Date(experimentInfo.getStartTime().longValue());
            }

            ApptimizeTestInfo testInfo = new ApptimizeTestInfo(experimentInfo.getName(), experimentInfo.getTestId(), experimentInfo.getVariantName(), experimentId, activationTimestamp, enrolledTimestamp, enrollments.getAssignments().get(experimentId));
            map.put(experimentInfo.getName(), testInfo);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Get metadata about all experiments of the current configuration.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentMetadata() {
        Map<Long, Map<String, Object>> information = new HashMap<>();

        ExperimentSnapshot snapshot = coordinator.currentInfo();
        if (snapshot == null) {
            return Collections.unmodifiableMap(information);
        }
        ExperimentBase info = snapshot.getConfig();
        if (!(info instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(information);
        }

        ExperimentConfig experimentConfig = (ExperimentConfig) info;
        for (Experiment exp : experimentConfig.getVariants()) {
            Map<String, Object> map = new HashMap<>();
            map.put(F[3], exp.getVariantId());
            map.put(F[5], exp.getVariantName());
            map.put(F[2], exp.getTestId());
            map.put(F[4], exp.getName());
            information.put(exp.getVariantId(), Collections.unmodifiableMap(map));
        }
        return Collections.unmodifiableMap(information);
    }

    /**
     * Get the application key
     */
    public String getAppKey() {
        return this.appKey;
    }

    /**
     * Set a listener for notification of experiment execution.
     */
    public synchronized void setRunListener(Apptimize.OnExperimentRunListener listener) {
        runListener = listener;
    }

    /**
     * Neither add nor remove takes the lock. Both rely on the copy-on-write list.
     */
    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    /**
     * Delegates to the pipeline. Enrollment paths use it to decide whether an ID is active.
     */
    final synchronized Set<Long> getActiveIds() {
        return coordinator.getActiveIds();
    }

    /**
     * Get the configuration.
     */
    public synchronized ApptimizeConfig getConfig() {
        return config;
    }

    /**
     * Get the coordinator's current experiment state.
     */
    public synchronized ExperimentState getState() {
        return coordinator.getSnapshot();
    }

    /**
     * Get the set of current custom attributes.
     */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributes.getUnqualifiedValues(AttributeScope.USER));
    }

    /**
     * Get the set of default custom attributes.
     */
    public synchronized Map<String, Object> getDefaultAttributes() {
        return attributes.getUnqualifiedValues(AttributeScope.DEVICE);
    }

    /**
     * Get attributes for an AttributeFilter.
     */
    public synchronized Map<String, Object> getAttributesFor(AttributeFilter filter) {
        return attributes.filter(filter);
    }

    /**
     * Get attributes for an AttributeScope.
     */
    public synchronized Map<String, Object> getAttributesOfScope(AttributeScope scope) {
        return attributes.getUnqualifiedValues(scope);
    }

    /**
     * Get the set of current feature flags.
     */
    public synchronized Map<String, Boolean> getFeatureFlags() {
        // The flags, variant groups and custom events are wrapped unmodifiable before they are
        // returned and are also read by buildSnapshot.
        return Collections.unmodifiableMap(featureFlags.getAssignments());
    }

    /**
     * Get the set of current variant groups.
     */
    public synchronized Map<String, Set<String>> getVariantGroups() {
        return Collections.unmodifiableMap(variants.getGroups());
    }

    /**
     * Get the set of stored custom events.
     */
    public synchronized List<Map<String, Object>> getCustomEvents() {
        return Collections.unmodifiableList(customEventSource.getEvents());
    }
}
