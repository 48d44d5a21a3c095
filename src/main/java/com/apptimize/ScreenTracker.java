/*
 * Keeps lazily built Owner descriptions and binding lists for activities, views and other objects
 * in three caches, and reuses each entry once it has been created. The constructor wires a
 * PropertyReader with tracker modules, a view-tracking bridge and an ActivityHooker. It also
 * registers listeners on the lifecycle tracker, the sync client, the experiment manager and the
 * web-view helper, so that their events call back into this class. Each get...Entry and
 * get...Bindings method first calls taskDispatcher.flush(), so queued work finishes before a cache
 * is read. Configuration arrives through loadViewTree, and binding lists are handed back to the
 * manager for removal when their activity is destroyed or their view or object is released.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches descriptions and bindings for activities, views and other
 * tracked objects.
 */
public class ScreenTracker
{
    /**
     * Receives binding lists to apply or remove; the constructor also reads its state and
     * subscribes to it.
     */
    final ExperimentManager manager;

    final ViewTrackerManager viewBridge;

    final TaskDispatcher taskDispatcher;
    private ViewListenerRegistry listenerRegistry;
    private final Dispatcher dispatcher;
    private PropertyReader hub;
    ResourcePipeline resourceProvider;
    final ActivityHooker monitor;

    /**
     * Owners and bindings keyed by activity, filled by getActivityEntry and getActivityBindings
     * and read again by onActivityDestroyed.
     */
    private final TrackingCache<Activity> activityCache = new TrackingCache<Activity>(true);
    final TrackingCache<Object> objectCache = new TrackingCache<Object>(true);
    /**
     * Unlike the other two caches, this one is built with false; describeActivity, getViewObjects
     * and getAllEntries read all of its entries.
     */
    TrackingCache<ViewKey> viewCache = new TrackingCache<ViewKey>(false);
    /**
     * Weak keys let an entry vanish once its key object is garbage-collected; each value records
     * whether the object's activity passed isActivityTracked when it was recorded.
     */
    final Map<Object, Boolean> visibilityByObject = new WeakHashMap<Object, Boolean>();

    /**
     * Passed to every Owner at creation and to Owner.update; its id is captured as previousId
     * before a new config is applied.
     */
    NodeSet nodeSet = NodeSet.empty();

    final boolean restrictedToSupportedActivities;

    final static String TAG = ScreenTracker.class.getSimpleName();


    /**
     * The Resources are fetched once and shared by both resource modules; the constructor calls
     * this only after viewBridge has been registered on the same hub.
     */
    private static void initModules(final PropertyReader hub, final ResourcePipeline propertyPipeline)
    {
        final Resources resources = propertyPipeline.getResources();

        ResourceTrackerModule.register(hub, resources);
        ResourceFlagsTrackerModule.register(hub, resources, propertyPipeline);

        ViewTrackerModule.register(hub);
        TextTrackerModule.register(hub);
        ImageTrackerModule.register(hub);

        ListViewTrackerModule.register(hub);

        PagerTrackerModule.register(hub);
        TabTrackerModule.register(hub);
        MenuTrackerModule.register(hub);
        DialogTrackerModule.register(hub);

        WebViewTrackerModule.register(hub);

        FlagsTrackerModule.register(hub, propertyPipeline);
        NumberPickerHooks.registerNumberPicker(hub);
    }


    public ScreenTracker(
            ClassLoader classLoader,
            ActivityLifecycleTracker lifecycleTracker,
            SyncClient syncClient,
            AppContext appContext,
            ExperimentManager manager,
            TaskDispatcher taskDispatcher,
            ResourcePipeline flags,
            boolean restrictedToSupportedActivities)
    {
        this.taskDispatcher = taskDispatcher;
        this.resourceProvider = flags;
        this.manager = manager;

        // The adapter is the first listener on the registry and is added before the hub and
        // dispatcher exist.
        listenerRegistry = new ViewListenerRegistry(this.taskDispatcher, appContext);
        listenerRegistry.addListener(new ViewListenerAdapter(this));
        hub = new PropertyReader();
        dispatcher = new Dispatcher(this);

        viewBridge = new ViewTrackerManager(
                classLoader,
                hub,
                this.taskDispatcher,
                dispatcher,
                appContext);
        this.restrictedToSupportedActivities = restrictedToSupportedActivities;
        hub.register(viewBridge);

        initModules(hub, flags);

        monitor = new ActivityHooker(
                this,
                syncClient,
                appContext.getContext(),
                this.taskDispatcher);

        lifecycleTracker.addListener(new ActivityEventListener(this));
        lifecycleTracker.addViewHook(new ViewTrackingListener(this));
        // A null sync client is allowed; only the channel listener is skipped.
        if (syncClient != null)
        {
            syncClient.addListener(new ScreenTrackerChannelListener(this));
        }
        // The monitor must exist before the pipeline can register it, so this comes after its
        // construction.
        flags.register(monitor);

        // Queues an initial non-forced update only when the manager already holds state; otherwise
        // nothing is queued here.
        if (manager.getState() != null)
            update(false);
        manager.addListener(new ListenerAdapter(this));
        viewBridge.getWebViewHelper().addListener(new ObjectEventListener(this));
    }

    void update(boolean force)
    {
        // The force flag passes straight to UpdateTask; resumeTracking is the caller here that
        // passes true.
        taskDispatcher.submit(new UpdateTask(this, force));
    }

    /**
     * Returns the JSON descriptions of the activity and of the tracked views,
     * or an empty array if the activity is not tracked.
     */
    public JSONArray describeActivity(Activity activity)
    {
        taskDispatcher.checkActivity(activity);
        taskDispatcher.flush();

        JSONArray result = new JSONArray();
        // When restrictedToSupportedActivities is set and the activity is unsupported, the empty
        // array is returned without creating any Owner.
        if (isActivityTracked(activity))
        {
            Owner tracker = getActivityEntry(activity);
            result.put(tracker.toJson());

            // Every cached view owner is appended after the activity's own entry, not just the
            // views belonging to this activity.
            for (Owner descendantTracker : viewCache.getOwners())
            {
                result.put(descendantTracker.toJson());
            }
        }
        return result;
    }

    Owner getActivityEntry(Activity activity)
    {
        taskDispatcher.checkActivity(activity);
        taskDispatcher.flush();

        // The first call creates and caches the Owner using the current nodeSet; later calls
        // return the same instance even if nodeSet has since changed.
        Owner result = activityCache.getOwner(activity);
        if (result == null)
        {
            result = Owner.forActivity(
                    activity,
                    nodeSet,
                    viewBridge);
            activityCache.putOwner(activity, result);
        }
        return result;
    }

    Owner getViewEntry(Activity activity, ViewKey key, View root)
    {
        taskDispatcher.flush();

        Owner result = viewCache.getOwner(key);
        if (result == null)
        {
            result = Owner.forView(
                    key,
                    activity,
                    root,
                    nodeSet,
                    viewBridge);
            viewCache.putOwner(key, result);
        }
        return result;
    }

    final Owner getObjectEntry(Object object, View root, Integer position)
    {
        taskDispatcher.flush();

        Owner result = objectCache.getOwner(object);
        if (result == null)
        {
            result = Owner.forObject(
                    object,
                    root,
                    position,
                    nodeSet,
                    viewBridge);
            objectCache.putOwner(object, result);
        }
        return result;
    }

    final List<AttributeMap> getActivityBindings(Activity activity)
    {
        taskDispatcher.checkActivity(activity);
        taskDispatcher.flush();

        List<AttributeMap> result = activityCache.getBindings(activity);
        if (result == null)
        {
            // Activity paths carry only the activity class, with null in the parent-class slot.
            AttributeMap path = ViewPaths.create(lookupStrings[5], activity.getClass(), null);
            result = new ActivityBindings(this, path);
            activityCache.putBindings(activity, result);
        }
        return result;
    }

    List<AttributeMap> getViewBindings(Activity activity, ViewKey view)
    {
        taskDispatcher.flush();

        List<AttributeMap> result = viewCache.getBindings(view);
        if (result == null)
        {
            // View paths combine the tracked target's class with its activity's class.
            AttributeMap path = ViewPaths.create(lookupStrings[0],
                    view.getTarget().getClass(),
                    activity.getClass());
            result = new ActivityBindings(this, path);
            viewCache.putBindings(view, result);
        }
        return result;
    }

    List<AttributeMap> getObjectBindings(Object object, Integer index)
    {
        taskDispatcher.flush();

        List<AttributeMap> result = objectCache.getBindings(object);
        if (result == null)
        {
            // Objects use ObjectBindings rather than ActivityBindings, and their path also carries
            // the position index.
            AttributeMap path = ViewPaths.createWithIndex(lookupStrings[4], object.getClass(), null, index);
            result = new ObjectBindings(this, path);
            objectCache.putBindings(object, result);
        }
        return result;
    }

    /**
     * The current list of non-activity views being tracked by ScreenTracker.
     */
    public List<Object> getViewObjects()
    {
        // Unlike the entry getters, this does not flush pending tasks first.
        List<Object> views = new ArrayList<Object>();

        for (ViewKey key : viewCache.getKeys())
        {
            views.add(key.getTarget());
        }

        return views;
    }

    /**
     * All active entries, regardless of type.
     */
    final List<Owner> getAllEntries()
    {
        // The order is activities, then views, then objects.
        List<Owner> all = new ArrayList<Owner>();
        all.addAll(activityCache.getOwners());
        all.addAll(viewCache.getOwners());
        all.addAll(objectCache.getOwners());

        return all;
    }

    final void resumeTracking()
    {
        // Invalidates the dispatcher before queueing a forced update.
        taskDispatcher.invalidate();
        update(true);
    }

    final void scheduleFlush()
    {
        taskDispatcher.post(new FlushTask(this));
    }

    void loadViewTree(Activity activity, JSONObject config)
    {
        taskDispatcher.checkActivity(activity);

        taskDispatcher.flush();

        // optString yields an empty string when the key is absent, so the monitor is always
        // updated.
        monitor.update(config.optString(lookupStrings[3]));

        try
        {
            JSONArray json = config.getJSONArray(lookupStrings[2]);
            List<ExperimentInfo> records = ExperimentInfo.fromJsonArray(json);
            // The id is captured before apply so that ApplyConfigTask receives the id that held
            // before these records.
            Integer previousId = nodeSet.getId();
            resourceProvider.apply(records, new ApplyConfigTask(this, previousId, records));
        }
        catch (JSONException e)
        {
            Logger.log(TAG, lookupStrings[1], e);
        }

        monitor.refresh();
    }

    void loadConfig(JSONObject config)
    {
        monitor.loadConfig(config);
    }

    void attachListeners(Owner description, View root)
    {
        taskDispatcher.flush();

        ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
        // Layout and scroll listeners are added only when the root has an observer; a fresh pair
        // is added on every call.
        if (viewTreeObserver != null)
        {
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollListener(this));
        }
        // A null description is allowed; listeners are still attached and the monitor refreshed.
        if (description != null)
        {
            description.update(nodeSet);
        }

        monitor.refresh();
    }

    final void onActivityStopped(final Activity activity)
    {
        // The activity is released before the stop task is queued.
        taskDispatcher.releaseActivity(activity);

        taskDispatcher.execute(new ActivityStopTask(this));
    }

    final void onActivityDestroyed(Activity activity)
    {
        // Only the bindings are removed from the manager; the cache entry itself is left in place.
        List<AttributeMap> activityBindings = activityCache.getBindings(activity);
        if (activityBindings != null)
        {
            manager.removeBindings(activityBindings);
        }
    }

    void notifyActivity(Activity activity)
    {
        taskDispatcher.trackActivity(activity);
    }

    void recordVisibility(Object key, Activity activity)
    {
        boolean visible = isActivityTracked(activity);
        visibilityByObject.put(key, visible);
    }
    void applyObjectBindings(Object key)
    {
        List<AttributeMap> objectBindings = objectCache.getBindings(key);
        // Nothing is applied for an object that never had bindings built.
        if (objectBindings != null)
        {
            manager.applyBindings(objectBindings);
        }
    }

    void postObjectEntry(Object key, View root, Integer position)
    {
        taskDispatcher.post(new ObjectEntryTask(this, key, root, position));
    }

    void releaseObject(Object releasedObject)
    {
        List<AttributeMap> removedBindings = objectCache.getBindings(releasedObject);
        if (removedBindings != null)
        {
            manager.removeBindings(removedBindings);
        }
    }

    void postViewEntry(ViewKey key, View root)
    {
        taskDispatcher.execute(new ViewEntryTask(this, key, root));
    }


    void releaseView(ViewKey key)
    {
        List<AttributeMap> removedBindings = viewCache.getBindings(key);
        if (removedBindings != null)
        {
            manager.removeBindings(removedBindings);
        }
        taskDispatcher.execute(new ViewRemovalTask(this, key));
    }

    final boolean isActivityTracked(Activity activity)
    {
        // With the restriction off, every activity counts as tracked; with it on, only those that
        // SupportedActivities accepts.
        return !restrictedToSupportedActivities || SupportedActivities.isSupported(activity);
    }

    /**
     * Decoded once at class load: index 0 view paths, 1 log message, 2 config array key, 3 monitor
     * key, 4 object paths, 5 activity paths.
     */
    private static final String[] lookupStrings;

    static
    {
        String[] encoded = { "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            decoded[index] = decode(encoded[index]);
        }
        lookupStrings = decoded;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++)
        {
            int key;
            // The key cycles every five characters; for example, position 7 gives 7 % 5 = 2 and so
            // key 39.
            switch (position % 5)
            {
                case 0:
                    key = 23;
                    break;

                case 1:
                    key = 33;
                    break;

                case 2:
                    key = 39;
                    break;

                case 3:
                    key = 41;
                    break;

                default:
                    key = 92;
                    break;

            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning returns the canonical String instance for equal contents.
        return new String(chars).intern();
    }
}
