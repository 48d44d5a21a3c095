/*
 * Creates and caches one Trackable per View, choosing the tracker type from the kind of view. It
 * also hands trackers the shared reader, queue, dispatcher and web-view helper they need.
 * trackView and trackAdapterView first look the view up in the cache and reuse or rebind any
 * tracker found. Otherwise they build a tracker, store it, and only then ask it to reload its
 * children. The cache is a WeakHashMap, so an entry disappears once its view is no longer strongly
 * reachable, and every access to it goes through two synchronized methods.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewTrackerManager {
    private static final String TAG;
    private static final String[] strings;
    private final PropertyReader propertyReader;
    private final TaskDispatcher postingQueue;
    private final Dispatcher dispatcher;
    /**
     * Guarded by this object's monitor through putTracker and getTracker, since WeakHashMap is not
     * synchronized.
     */
    private final Map<View, Trackable> viewTrackers;
    private final AdapterViewHooks adapterHelper;
    private final ViewGroupHelper viewGroupHelper;
    private final ListViewHelper listViewHelper;
    private final ViewHelper viewHelper;
    private final WebViewHelper webViewHelper;
    private final AppContext appContext;

    /**
     * The constructor increments this when Log.mode is nonzero, and trackView reads it on each
     * call.
     */
    public static int constructionCount = 0;

    public ViewTrackerManager(
            ClassLoader classLoader,
            PropertyReader propertyReader,
            TaskDispatcher postingQueue,
            Dispatcher dispatcher,
            AppContext appContext) {
        int count = constructionCount;
        this.viewTrackers = new WeakHashMap<>();
        this.propertyReader = propertyReader;
        this.postingQueue = postingQueue;
        this.dispatcher = dispatcher;
        this.adapterHelper = new AdapterViewHooks(this, appContext);
        this.viewGroupHelper = new ViewGroupHelper(appContext);
        this.listViewHelper = new ListViewHelper(this);
        this.viewHelper = new ViewHelper(this);
        this.webViewHelper = new WebViewHelper(this, classLoader, appContext);
        this.appContext = appContext;
        if (Log.mode != 0) {
            constructionCount = count + 1;
        }
    }

    /**
     * Returns false only for views that are instances of the class named in slot 1, which is
     * loaded by name on every call. If that class cannot be found, it logs an error and tracks the
     * view.
     */
    public boolean shouldTrack(View view) {
        try {
            Class targetClass = Class.forName(ViewTrackerManager.strings[1]);
            return !targetClass.isInstance(view);
        } catch (ClassNotFoundException e) {
            Log.logError(ViewTrackerManager.TAG, ViewTrackerManager.strings[0], e);
            return true;
        }
    }

    public Trackable trackView(View view, TrackableHolder dataHost, Integer index) {
        int count = constructionCount;
        // prepare runs for every view passed in, including views that already have a tracker.
        this.webViewHelper.prepare(view);
        Trackable existing = this.getTracker(view);
        // With constructionCount at 0, the first match wins, in this order: AdapterView, then
        // ViewGroupHelper.supports, then WebViewHelper.supports, and otherwise a plain
        // ViewTracker. An AdapterView that the ViewGroup helper also supports therefore gets an
        // AdapterViewTracker.
        if (existing == null) {
            Trackable tracker;
            if (view instanceof AdapterView) {
                tracker = new AdapterViewTracker(((AdapterView) view), dataHost, index, this);
                // The adapter listener is attached before the tracker is cached.
                this.adapterHelper.addListener(((AdapterView) view), ((AdapterViewTracker) tracker));
                if (count == 0) {
                    this.putTracker(view, tracker);
                    tracker.reloadChildren();
                    return tracker;
                }
            }

            if (ViewGroupHelper.supports(view)) {
                tracker = new ViewGroupTracker(((ViewGroup) view), dataHost, index, this);
                if (count == 0) {
                    this.putTracker(view, tracker);
                    tracker.reloadChildren();
                    return tracker;
                }
            }

            if (WebViewHelper.supports(view)) {
                tracker = new WebViewTracker(view, dataHost, index, this);
                if (count == 0) {
                    this.putTracker(view, tracker);
                    tracker.reloadChildren();
                    return tracker;
                }
            }

            // Fallback for views that no helper claims.
            tracker = new ViewTracker(view, dataHost, index, this);
            this.putTracker(view, tracker);
            tracker.reloadChildren();
            return tracker;
        } else {
            // An existing tracker keeps its original type and is only rebound to the new holder
            // and index.
            existing.bind(dataHost, index);
            return existing;
        }
    }

    /**
     * Reuses an existing ViewIndexTarget, binding it with a null index and then setting the index
     * separately. Any other cached tracker for the view is replaced by a new ViewIndexTarget.
     */
    public Trackable trackAdapterView(View view, TrackableHolder dataHost, Integer index) {
        Trackable existing = this.getTracker(view);
        if (existing != null && existing instanceof ViewIndexTarget) {
            existing.bind(dataHost, null);
            ((ViewIndexTarget) existing).setIndex(index);
            return existing;
        }

        Trackable viewIndexTarget;
        // Containers still get a ViewIndexTarget; the recorded event only notes that this case
        // occurred.
        if (view instanceof AdapterView || ViewGroupHelper.supports(view)) {
            this.appContext.getEventLog().record(EventType.INDEX_TARGET_ON_CONTAINER);
        }

        viewIndexTarget = new ViewIndexTarget(view, dataHost, index, this);
        this.putTracker(view, viewIndexTarget);
        viewIndexTarget.reloadChildren();
        return viewIndexTarget;
    }

    /**
     * Replaces any tracker already cached for the view.
     */
    public synchronized void putTracker(View view, Trackable tracker) {
        this.viewTrackers.put(view, tracker);
    }

    public synchronized Trackable getTracker(View view) {
        return this.viewTrackers.get(view);
    }

    public PropertyReader getPropertyReader() {
        return this.propertyReader;
    }

    public TaskDispatcher getEventQueue() {
        return this.postingQueue;
    }

    public Dispatcher getDispatcher() {
        return this.dispatcher;
    }

    public WebViewHelper getWebViewHelper() {
        return this.webViewHelper;
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // Builds the two-entry string table when the class initializes, before any method reads
        // strings or TAG.
        String[] table = new String[2];
        String[] encoded = {
                "",
                ""
        };
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int length = chars.length;
            int index = 0;
            // A one-character string is decoded before the length check.
            boolean decodeNext = length == 1;
            // Same single-pass XOR loop with its own five keys: index 8 gives 8 % 5 = 3, so key 2.
            while (true) {
                if (decodeNext) {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 79;
                            break;
                        case 1:
                            key = 25;
                            break;
                        case 2:
                            key = 83;
                            break;
                        case 3:
                            key = 2;
                            break;
                        default:
                            key = 60;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                    decodeNext = false;
                    continue;
                }
                if (length <= index) {
                    break;
                }
                decodeNext = true;
            }
            table[slot] = new String(chars).intern();
        }
        strings = table;
        TAG = ViewTrackerManager.class.getSimpleName();
    }
}
