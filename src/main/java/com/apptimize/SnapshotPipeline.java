/*
 * Keeps an app's experiment state by holding a base store and a pending store of saved experiment
 * snapshots and pointing currentState at one of them. Updates come in through applyUpdate, enqueue
 * and applyOrRun and are wrapped in listener-notifying tasks. They end in applyFull, which walks
 * the config with shared visitor and filter chains and builds an ExperimentState of variables,
 * allocations, active ids and flag keys. setState stores that state and pushes it over the bridge
 * with a checksum. commit, revert and rollback move between the two stores, and restore and
 * restoreState accept state sent back as plain maps. Nearly every method locks the instance
 * because snapshot, currentState and mutationCount are shared.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Its Syncable checksum covers only the active and pending id sets of the current snapshot; flush,
 * clear and close have empty bodies here.
 */
public class SnapshotPipeline implements Syncable {
    static final String TAG;
    private static final String[] STRINGS;

    static {
        // Each entry is decoded once, at class load, into the same index of STRINGS; the code
        // below reads indices 0 through 17, so all 18 entries are in use.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
        // TAG is the class's simple name, so log lines are tagged by class rather than by a
        // decoded string.
        TAG = SnapshotPipeline.class.getSimpleName();
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Position i uses the key for i % 5, so the eighth character (i = 7) takes the case 2
        // value; XOR with the same key twice gives back the input, so one routine serves both
        // directions.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Supplies the scheduler, options, error reporter and bridge config used throughout.
     */
    private final AppContext settings;
    /**
     * Session storage; applyOrRun rereads its database when the stored config is not a full
     * ExperimentConfig.
     */
    private Storage source;
    private final ExperimentManager publisher;
    private final MetadataHolder metadata;
    /**
     * applyFull fills this from the config's filters before building the evaluation context,
     * because the context carries its assignments as flags.
     */
    private final FeatureFlagStore keyAssigner;
    private final List<UpdateListener> listeners;

    private BridgeClient bridge;
    /**
     * The computed state. It stays null until setState, restoreState or applyOrRun's reload
     * assigns it, and checksum and getActiveIds fall back to empty sets while it is null.
     */
    private ExperimentState snapshot;
    private Clock clock;
    private final String userId;
    private final String appKey;

    /**
     * Always refers to either baseState or pendingState; isPending tests which one by identity.
     */
    ExperimentStore currentState;

    private final ExperimentStore pendingState;
    private final ExperimentStore baseState;

    /**
     * Counts rollback calls since the last commit: the first touches the pending store and the
     * second reverts.
     */
    private int mutationCount = 0;
    /**
     * CopyOnWriteArrayList lets readers iterate a stable copy while addListener appends, without
     * ConcurrentModificationException.
     */
    List<StateListener> callbacks = new CopyOnWriteArrayList<StateListener>();

    public SnapshotPipeline(ExperimentStore base, Storage sessionStorage, Storage eventStorage,
                    List<UpdateListener> listeners, ExperimentManager publisher,
                    MetadataHolder metadata, FeatureFlagStore keyAssigner,
                    String userId, String appKey, AppContext settings, Clock clock) {
        // Starts on the base store; a snapshot already saved in event storage makes the pipeline
        // start in pending mode instead.
        this.currentState = base;
        this.baseState = base;
        this.source = sessionStorage;
        this.listeners = listeners;
        this.publisher = publisher;
        this.metadata = metadata;
        this.keyAssigner = keyAssigner;
        this.userId = userId;
        this.appKey = appKey;
        this.settings = settings;
        this.clock = clock;

        Log.debug(TAG, STRINGS[0]);
        pendingState = new ExperimentStore(eventStorage, settings, true);
        ExperimentSnapshot pending = pendingState.load();
        if (pending != null) {
            currentState = pendingState;
            pendingState.touch();
        }

        // Registers three bridge handlers by name through reflective lookups whose parameter lists
        // have the shapes of restoreState (seven), revert (none) and restore (one Map). On
        // NoSuchMethodException the error is logged and bridge stays unassigned.
        try {
            bridge = new BridgeCall(this)
                .register(STRINGS[2], SnapshotPipeline.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                .register(STRINGS[1], SnapshotPipeline.class.getDeclaredMethod(""))
                .register(STRINGS[3], SnapshotPipeline.class.getDeclaredMethod("", Map.class))
                .build(settings.getConfig());
        } catch (NoSuchMethodException ex) {
            Log.severe(TAG, STRINGS[4], ex);
        }
    }

    @Override
    public synchronized long checksum() {
        // Feeds the checksum of the active ids and then of the pending ids into one Adler32, so
        // swapping the two sets changes the value. With no snapshot both are empty sets. Every
        // bridge.invoke sends this value along.
        Adler32 checksum = new Adler32();
        Set activeIds = new HashSet<Long>();
        Set pendingIds = new HashSet<Long>();
        if (snapshot != null) {
            activeIds = snapshot.getActiveIds();
            pendingIds = snapshot.getPendingIds();
        }
        DataUtil.updateChecksum(checksum, DataUtil.checksumObject(activeIds));
        DataUtil.updateChecksum(checksum, DataUtil.checksumObject(pendingIds));
        return checksum.getValue();
    }

    @Override
    public void flush() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void close() {
    }

    public synchronized void applyUpdate(ExperimentConfig config, String oldEtag, String newEtag,
                    ChangeSet changeSet, Set<Long> appliedList, ConfigSnapshot cache) {
        // When not pending, the update goes through enqueue's newness check. While pending, it is
        // saved only into the base store, so it becomes what revert returns to, and the pending
        // config stays current.
        if (!isPending()) {
            enqueue(config, oldEtag, newEtag, false, changeSet, appliedList, cache);
        } else {
            ExperimentSnapshot current =
                            new ExperimentSnapshot(
                                appKey, oldEtag, newEtag,
                                settings.getScheduler().currentTime(), config, appliedList);
            baseState.save(current);
        }
    }

    public synchronized void applyOrRun(ChangeSet changeSet, Set<Long> appliedList,
                    ConfigSnapshot cache, Runnable callback) {
        // Three cases: a full config runs ApplyFullTask through the dispatcher; any other stored
        // config reloads snapshot from the session database and runs ReloadStateTask; with nothing
        // stored, the callback is run at once so the caller is still resumed.
        ExperimentSnapshot info = currentState.load();
        if (info != null) {
            ExperimentBase experiments = info.getConfig();
            if (experiments instanceof ExperimentConfig) {
                notifyListeners(experiments, new ApplyFullTask(this, experiments, changeSet,
                                info, appliedList, cache, callback));
            } else {
                snapshot = ConfigParser.loadConfig(source.getDatabase(), settings);
                notifyListeners(experiments, new ReloadStateTask(this, callback));
            }
        } else {
            Log.warn(TAG, STRINGS[5]);
            callback.run();
        }
    }

    synchronized void applyIfNewer(ExperimentBase nextConfig, ChangeSet changeSet,
                    ExperimentSnapshot nextInfo, Set<Long> appliedList,
                    ConfigSnapshot cache) {
        ExperimentSnapshot currentInfo = currentInfo();
        // Applies only when nothing is stored or the stored rank is not higher; with a stored rank
        // of 3, a next rank of 3 or 4 applies and a next rank of 2 is skipped. The cast requires
        // nextConfig to be an ExperimentConfig.
        if (currentInfo == null
            || currentInfo.getConfig().getRank() <= nextConfig.getRank()) {
            applyFull((ExperimentConfig) nextConfig, changeSet,
                      nextInfo, appliedList, cache);
        }
    }

    private static Runnable createNotifier(ExperimentBase nextConfig,
                    Notifier<UpdateListener> first, Runnable second) {
        return new ListenerNotifier(first, second, nextConfig);
    }

    static Runnable createDispatcher(ExperimentBase nextConfig,
            Notifier<UpdateListener> first, Runnable second) {
                return new ListenerDispatcher(first, second, nextConfig);
            }

    /**
     * Wraps inner in a ListenerNotifier and runs it on the calling thread; enqueue uses this path.
     */
    private void dispatch(ExperimentBase nextConfig, Runnable inner) {
        final Runnable callback = createNotifier(nextConfig,
                    Notifier.of(listeners), inner);
        callback.run();
    }

    /**
     * Same as dispatch but with a ListenerDispatcher; applyOrRun uses this path.
     */
    private void notifyListeners(ExperimentBase config, Runnable inner) {
        final Runnable callback = createDispatcher(config,
                    Notifier.of(listeners), inner);
        callback.run();
    }

    void rollback() {
        // Has an effect only with the rollback option on and a pending store current; revert
        // leaves the base store current, so later calls return here until something makes the
        // pipeline pending again.
        if (!settings.getOptions().isRollbackEnabled()) {
            return;
        }
        if (!isPending()) {
            return;
        }
        mutationCount += 1;
        // A third or later call does nothing, because only commit resets the count to 0.
        if (mutationCount == 2) {
            revert();
        } else if (mutationCount == 1) {
            currentState.touch();
        }
    }

    public void commit(ExperimentConfig config) {
        // The store switch and persist happen under the lock; publishing and the bridge call
        // happen after it is released, though checksum() takes the lock again briefly.
        synchronized (this) {
            mutationCount = 0;
            Log.debug(TAG, STRINGS[17]);
            currentState = pendingState;
            currentState.touch();
            currentState.persist();
        }
        // Publishes with an empty old etag, a null new etag and the explicit flag set.
        publisher.enqueueConfigAsync(config, "", null, true);
        try {
            bridge.invoke(STRINGS[16], checksum(), new Object[] { JsonMapper.toMap(config
                                            .toJson()) });
        } catch (JSONException ex) {
            Log.error(TAG, STRINGS[15], ex);
            settings.getErrorReporter().report(ErrorCode.BRIDGE_ERROR, ex);
        }
    }

    public void revert() {
        ExperimentBase experiment = null;
        final ExperimentSnapshot pendingInfo;
        synchronized (this) {
            // Touches the store being left, then reads the base snapshot under the lock.
            currentState.touch();
            currentState = baseState;
            pendingInfo = currentState.load();
            if (pendingInfo != null) {
                experiment = pendingInfo.getConfig();
            }
        }
        // experiment is non-null only when pendingInfo was, so reading its etags here cannot hit a
        // null pendingInfo.
        if (experiment instanceof ExperimentConfig) {
            ExperimentConfig config = (ExperimentConfig) experiment;
            publisher.enqueueConfigAsync(config, pendingInfo.getOldEtag(),
                            pendingInfo.getNewEtag(), true);
        }
        // Tells the bridge with a null payload, in contrast to commit, which sends the config as a
        // map.
        bridge.invoke(STRINGS[11], checksum(), new Object[] { null
                                               });
    }

    public void restore(Map<Object, Object> config) {
        // A null map means fall back to the base store; a map that fails to parse is logged and
        // reported, and nothing is committed.
        if (config == null) {
            revert();
        } else {
            ExperimentConfig parsed = null;
            try {
                parsed = ExperimentConfig.fromJson(
                                JsonMapper.toJsonObject(config), settings);
            } catch (JSONException ex) {
                Log.error(TAG, STRINGS[14], ex);
                settings.getErrorReporter().report(ErrorCode.BRIDGE_ERROR, ex);
            }
            if (parsed != null) {
                commit(parsed);
            }
        }
    }

    synchronized void enqueue(ExperimentConfig config, String oldEtag, String newEtag,
                    boolean explicitly, ChangeSet changeSet, Set<Long> appliedList,
                    ConfigSnapshot cache) {
        // The new snapshot is stamped with the scheduler's current time.
        ExperimentSnapshot oldInfo = currentState.load();
        ExperimentSnapshot nextInfo =
                        new ExperimentSnapshot(appKey,
                                        oldEtag, newEtag,
                                        settings.getScheduler().currentTime(),
                                        config, appliedList);
        // An explicit or newer update is dispatched as a SequencedUpdateTask with the config's
        // rank as its priority. Otherwise it just overwrites the current store, and listeners hear
        // nothing.
        if (explicitly || isNewer(oldInfo, nextInfo)) {
            int priority = config.getRank();
            dispatch(config,
                new SequencedUpdateTask(this, priority, nextInfo, config,
                                        changeSet, appliedList, cache));
        } else {
            currentState.save(nextInfo);
        }
    }

    private static Map<String, Map<Object, Object>> toPlainMaps(Map<String, ExperimentVariable> variables)
                    throws JSONException {
        // Turns each variable into a plain map via its JSON form so it can cross the bridge;
        // fromPlainMaps is the reverse.
        Map<String, Map<Object, Object>> result = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, ExperimentVariable> variable
                        : variables.entrySet()) {
            result.put(variable.getKey(),
                       JsonMapper.toMap(variable.getValue().toJson()));
        }
        return result;
    }

    private Map<String, ExperimentVariable> fromPlainMaps(Map<String, Map<Object, Object>> plainVariables)
                    throws JSONException {
        Map<String, ExperimentVariable> result = new HashMap<String, ExperimentVariable>();
        for (Map.Entry<String, Map<Object, Object>> variable
                        : plainVariables.entrySet()) {
            try {
                result.put(variable.getKey(),
                        VariableParser.parse(
                                JsonMapper.toJsonObject(variable.getValue()),
                                settings));
            } catch (ClassCastException ex) {
                // Turning a ClassCastException from a malformed map into JSONException lets
                // restoreState handle every bad-input case in one catch.
                throw new JSONException(ex.getMessage());
            }
        }
        return result;
    }

    private synchronized void restoreState(Map<Object, Object> info,
                    Map<String, Map<Object, Object>> variables,
                    Map<String, Map<Object, Object>> simpleVariables,
                    Map<String, Long> allocations, Set<Long> uniqueIds,
                    Set<String> featureFlagKeys, List<Object> identifiers) {
        // Rebuilds the snapshot from bridge maps. Any parse or config failure is logged and
        // reported and leaves the previous snapshot in place. Unlike setState, nothing is sent
        // back over the bridge.
        try {
            snapshot = new ExperimentState(
                    ExperimentSnapshot.fromJson(
                            JsonMapper.toJsonObject(info), settings),
                    fromPlainMaps(variables),
                    fromPlainMaps(simpleVariables),
                    allocations, uniqueIds, featureFlagKeys,
                    ExperimentInfo.fromJsonArray(
                            JsonMapper.toJsonArray(identifiers)));
        } catch (JSONException ex) {
            Log.error(TAG, STRINGS[13], ex);
            settings.getErrorReporter().report(ErrorCode.BRIDGE_ERROR, ex);
        } catch (ConfigException ex) {
            Log.error(TAG, STRINGS[12], ex);
            settings.getErrorReporter().report(ErrorCode.BRIDGE_ERROR, ex);
        }
    }

    private synchronized void setState(ExperimentSnapshot info,
                    Map<String, ExperimentVariable> variables,
                    Map<String, ExperimentVariable> simpleVariables,
                    Map<String, Long> allocations, Set<Long> uniqueIds,
                    Set<String> featureFlagKeys, List<ExperimentInfo> identifiers) {
        // snapshot is assigned before serialization, so a JSONException below still leaves the new
        // local state in place; only the bridge copy is skipped. The checksum sent is that of the
        // new state.
        snapshot = new ExperimentState(info, variables, simpleVariables,
                allocations, uniqueIds, featureFlagKeys, identifiers);
        try {
            bridge.invoke(STRINGS[9], checksum(), new Object[] { JsonMapper.toMap(info.toJson()),
                            toPlainMaps(variables), toPlainMaps(simpleVariables),
                            allocations, uniqueIds, featureFlagKeys,
                            JsonMapper.toList(ExperimentInfo.toJsonArray(identifiers)) });
        } catch (JSONException ex) {
            Log.error(TAG, STRINGS[8], ex);
            settings.getErrorReporter().report(ErrorCode.BRIDGE_ERROR, ex);
        }
    }

    synchronized void applyFull(ExperimentConfig config, ChangeSet changeSet,
                    ExperimentSnapshot info, Set<Long> appliedList,
                    ConfigSnapshot cache) {
        // Copies the diffs so the incoming changeSet is not modified when unclaimed allocation
        // diffs are appended.
        List<AllocationChange> relevantDiffs =
                        new ArrayList<AllocationChange>(changeSet.getDiffs());
        Map<Long, AllocationChange> allocationDiffs = changeSet.getAllocationDiffs();

        keyAssigner.collectAssignments(config.getFilters(), cache);

        ConfigSnapshot context = cache
                        .withFlags(keyAssigner.getAssignments())
                        .withLevel(config.getRank());

        Map<String, ExperimentVariable> experimentVariables = new HashMap<String, ExperimentVariable>();
        Map<String, ExperimentVariable> simpleExperimentVariables = new HashMap<String, ExperimentVariable>();

        Map<String, Long> allocations = new HashMap<String, Long>();
        Set<Long> activeIds = new HashSet<Long>();
        Set<Long> activeEvents = new HashSet<Long>();
        List<ExperimentInfo> identifiers = new ArrayList<ExperimentInfo>();

        EventNameIndex eventLookup = EventNameIndex.create();

        Map<Long, AllocationChange> active = new HashMap<Long, AllocationChange>();
        // When the config-wide targeting fails, an experiment can still be listed below, but only
        // through one of its force conditions.
        boolean rejected = !allMatch(config.getTargetingConditions(), context);
        // Simple variables are built only when no ids have been applied yet.
        if (appliedList.isEmpty()) {
            buildSimpleSnapshot(config, simpleExperimentVariables, allocations, identifiers,
                                context, settings);
        }
        Set<String> featureFlagKeys = collectKeys(
                        config, appliedList, context);
        // Fills active, experimentVariables, activeIds, allocations, identifiers and eventLookup
        // in one walk of the config.
        buildSnapshot(config, allocationDiffs, active,
                      experimentVariables, activeIds,
                      allocations, identifiers, eventLookup, appliedList,
                      context, userId, settings);
        for (ExperimentItem test : config.getExperiments()) {
            if (anyMatch(test.getForceConditions(), context)
                || (allMatch(test.getConditions(), context) && !rejected)) {
                identifiers.add(test.getInfo());
            }
        }
        // Allocation diffs that the walk did not put into active are added to the diffs, so
        // listeners also see allocations that are no longer active.
        for (Map.Entry<Long, AllocationChange> diff : allocationDiffs.entrySet()) {
            if (!active.containsKey(diff.getKey())) {
                relevantDiffs.add(diff.getValue());
            }
        }

        // Order matters: event metadata first, then state and bridge, then the listener notice,
        // which carries -1 as its third value.
        metadata.update(eventLookup.build());
        setState(info, experimentVariables, simpleExperimentVariables, allocations,
                 activeIds, featureFlagKeys, identifiers);
        sendUpdate(new ChangeSet(active, relevantDiffs, -1L));

        Log.info(TAG, STRINGS[7] + featureFlagKeys);

        Log.verbose(TAG, STRINGS[6]);
    }

    private static boolean anyMatch(List<Condition> conditions,
                                    ConfigSnapshot context) {
        // A null result counts as no match, and an empty list gives false.
        for (Condition condition : conditions) {
            Boolean matches = condition.evaluate(context);
            if (matches != null && matches) {
                return true;
            }
        }
        return false;
    }

    private static boolean allMatch(List<Condition> conditions,
                                    ConfigSnapshot context) {
        // A null or empty list gives true; one null or false result gives false, so [true, null]
        // fails.
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean matches = condition.evaluate(context);
            if (matches == null || !matches) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> collectKeys(ExperimentConfig config, Set<Long> appliedList,
                    ConfigSnapshot context) {
        // The collector holds the same filter instances the visitor updates while walking, so it
        // reads the filter state for the node being visited.
        FlagKeyCollector collector = new FlagKeyCollector();
        AppliedIdsFilter appliedIdsFilter = new AppliedIdsFilter(appliedList);
        collector.appliedIdsFilter = appliedIdsFilter;
        ContextFilter contextHolder = new ContextFilter(context);
        collector.contextFilter = contextHolder;
        FlagKeyVisitor visitor = new FlagKeyVisitor(collector);
        visitor.add(appliedIdsFilter);
        visitor.add(contextHolder);
        config.accept(visitor);
        return collector.keys;
    }

    private static void buildSnapshot(ExperimentConfig config,
                    Map<Long, AllocationChange> allocationDiffs, Map<Long, AllocationChange> active,
                    Map<String, ExperimentVariable> experimentVariables, Set<Long> activeIds,
                    Map<String, Long> allocations, List<ExperimentInfo> identifiers,
                    EventNameIndex eventLookup, Set<Long> appliedList,
                    ConfigSnapshot context, String userId, AppContext settings) {
        // The chain runs allocationHandler first, then allocationCollector and then
        // eventCollector.
        AllocationCollector allocationCollector =
                        new AllocationCollector(allocationDiffs, active, activeIds,
                               experimentVariables, allocations, identifiers, settings);
        AllocationHandler allocationHandler = new AllocationHandler(null);
        EventCollector eventCollector = new EventCollector(eventLookup);
        HandlerChain handlers = new HandlerChain(allocationHandler,
                        new HandlerChain(allocationCollector, eventCollector));

        ContextFilter contextHolder = new ContextFilter(context);
        ExperimentFilter experimentHolder = new ExperimentFilter();
        VariationFilter variationHolder = new VariationFilter();
        AppliedIdsFilter appliedIdsFilter = new AppliedIdsFilter(appliedList);
        AllocationFilter allocationHolder = new AllocationFilter();

        SnapshotVisitor visitor = new SnapshotVisitor(userId, handlers);
        visitor.add(contextHolder);

        visitor.add(appliedIdsFilter);
        visitor.add(experimentHolder);
        visitor.add(variationHolder);
        visitor.add(allocationHolder);

        // The filters are shared by reference between the visitor and the handlers. This wiring
        // must be done before accept, because the handlers read filter state during the walk.
        variationHolder.experimentFilter = experimentHolder;
        variationHolder.contextFilter = contextHolder;
        variationHolder.appliedIdsFilter = appliedIdsFilter;
        experimentHolder.visitor = visitor;
        allocationHandler.contextFilter = contextHolder;
        allocationHandler.appliedIdsFilter = appliedIdsFilter;
        allocationHandler.variationFilter = variationHolder;
        eventCollector.variationFilter = variationHolder;
        allocationCollector.allocationFilter = allocationHolder;
        allocationCollector.variationFilter = variationHolder;
        config.accept(visitor);
    }

    private static void buildSimpleSnapshot(ExperimentConfig config,
                    Map<String, ExperimentVariable> simpleExperimentVariables,
                    Map<String, Long> allocations,
                    List<ExperimentInfo> identifiers,
                    ConfigSnapshot context, AppContext settings) {
        SimpleVariableCollector simpleConsumer =
                        new SimpleVariableCollector(simpleExperimentVariables,
                               allocations, identifiers, settings);
        SimpleVariationFilter simpleVariationHolder =
                        new SimpleVariationFilter();
        simpleConsumer.variationFilter = simpleVariationHolder;
        ContextFilter contextHolder = new ContextFilter(context);
        simpleConsumer.contextFilter = contextHolder;
        // Uses the same wiring pattern with only a context filter and a simple variation filter.
        config.accept(new SimpleSnapshotVisitor(simpleConsumer)
                        .add(contextHolder)
                        .add(simpleVariationHolder));
    }

    private static boolean isNewer(ExperimentSnapshot oldInfo, ExperimentSnapshot newInfo) {
        // True when nothing is stored, the rank goes up, the stored config is not a full
        // ExperimentConfig, the old etag differs or the app key differs. With the same rank, etag
        // and key it is false, so enqueue only saves. A lower rank with a changed etag still
        // counts as newer.
        if (oldInfo == null) {
            return true;
        }
        if (newInfo.getConfig().getRank() > oldInfo.getConfig().getRank()) {
            return true;
        }
        if (!(oldInfo.getConfig() instanceof ExperimentConfig)) {
            return true;
        }
        if (!newInfo.getOldEtag().equals(oldInfo.getOldEtag())) {
            return true;
        }
        if (!newInfo.getAppKey().equals(oldInfo.getAppKey())) {
            return true;
        }
        return false;
    }

    public synchronized void addListener(StateListener listener) {
        callbacks.add(listener);
    }

    private synchronized void sendUpdate(ChangeSet changeSet) {
        // Listener notice runs on the worker pool, while the bridge is told on the calling thread
        // with no arguments.
        settings.getScheduler().execute(ThreadPools.workerPool,
                                   new UpdateNotifyTask(this, changeSet));
        bridge.invoke(STRINGS[10], checksum(), new Object[0]);
    }

    synchronized void sendReset() {
        // Only schedules ResetNotifyTask; no bridge call is made here.
        settings.getScheduler().execute(ThreadPools.workerPool, new ResetNotifyTask(this));
    }

    final synchronized boolean isPending() {
        // Identity comparison: pending means any store other than the base object is current.
        return currentState != baseState;
    }

    public synchronized ExperimentSnapshot currentInfo() {
        return currentState.load();
    }

    public synchronized Set<Long> getActiveIds() {
        if (snapshot != null) {
            return snapshot.getActiveIds();
        } else {
            // Returns an immutable empty set when no snapshot exists, so callers never get null.
            return Collections.emptySet();
        }
    }

    public synchronized ExperimentState getSnapshot() {
        // Returns the shared instance itself, which setState or restoreState may replace later.
        return snapshot;
    }
}
