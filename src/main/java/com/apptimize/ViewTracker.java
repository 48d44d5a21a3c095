/*
 * Tracks one view for experiments. It matches the view's path step against its owner's snapshot to
 * get state changes, turns changes on known properties into overrides, and writes those overrides
 * back to the view through the scheduler. It builds a tracker for each child the manager accepts,
 * so trackers form a tree that mirrors the views, and it serializes that tree with geometry and
 * property values. The view is held weakly, and once it is collected most methods return empty
 * results or do nothing. Setter hooks report back through trackMethod, and the updating flag keeps
 * the tracker's own writes from being taken for app changes.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements Trackable {
    /**
     * Fixed text table filled once at class load and used by position throughout this class.
     */
    static final String[] STRINGS = new String[26];

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        // Each entry is decoded into the same position it came from.
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    static final String TAG = ViewTracker.class.getSimpleName();

    final PropertyReader propertyReader;
    /**
     * The last applied match result. It starts empty, so a first build that is also empty is
     * skipped.
     */
    NodeSet snapshot;
    /**
     * Property values the config forces on this view, keyed by binding and rebuilt on each state
     * build.
     */
    Map<BindingKey<?, ?, ?>, Object> overrides;
    /**
     * True while this tracker writes its overrides, so the setter hooks that fire meanwhile are
     * ignored.
     */
    boolean updating;
    private final TaskDispatcher scheduler;
    private final Dispatcher dispatcher;
    /**
     * Weak, so the tracker doesn't keep a removed view alive.
     */
    private final WeakReference<View> viewRef;
    private TrackableHolder owner;
    private Integer index;
    private final ViewTrackerManager manager;
    private List<Trackable> children;
    /**
     * Trigger actions from the last applied snapshot, read by fireEnterEvents and fireExitEvents.
     */
    private List<TriggerAction> actions;
    /**
     * Bindings whose setter hook is being handled right now, kept to block re-entry for the same
     * binding.
     */
    private Set<BindingKey<?, ?, ?>> pending;
    /**
     * Id of the last applied state.
     */
    private Integer version;
    /**
     * Once set, bind no longer replaces owner and index, and refreshIfNeeded skips this tracker
     * unless its parent is dirty.
     */
    private boolean frozen = false;

    public ViewTracker(View view,
                         TrackableHolder owner,
                         Integer index,
                         ViewTrackerManager manager) {
        viewRef = new WeakReference<>(view);
        this.owner = owner;
        this.index = index;
        this.version = null;
        this.actions = new ArrayList<>();
        this.updating = false;
        this.pending = new HashSet<>();
        this.overrides = new HashMap<>();
        this.manager = manager;
        this.propertyReader = manager.getPropertyReader();
        this.scheduler = manager.getEventQueue();
        this.dispatcher = manager.getDispatcher();
        this.children = new ArrayList<>();
        // The owner's snapshot isn't read here; the first refreshState or bind reads it.
        this.snapshot = NodeSet.empty();
    }

    // XOR-decodes an entry of the string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask is chosen by the character's position modulo 5, so it repeats every five
            // characters, and applying the same masks again restores the input.
            switch (i % 5) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 63;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned, so equal entries share one String instance.
        return new String(chars).intern();
    }

    @Override
    public void reloadChildren() {
        // State is refreshed first, which refreshes the old children; the newly found list is not
        // refreshed here.
        refreshState();
        children = findChildren();
    }

    @Override
    public void bind(TrackableHolder owner, Integer index) {
        // A frozen tracker keeps its owner and index but still refreshes its state and children.
        if (!frozen) {
            this.owner = owner;
            this.index = index;
        }
        refreshState();
        updateChildren();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    private NodeSet buildState() {
        View view = viewRef.get();
        // A collected view has no state, so applying it clears any earlier snapshot.
        if (view == null) {
            return NodeSet.empty();
        }
        StateRequest req = new StateRequest(propertyReader, view, overrides);
        // Expanding the owner's snapshot by this view's path step gives the nodes that match at
        // this view.
        NodeSet base = this.owner.getSnapshot().expandAndMatch(createPath(view), req);
        Set<BindingKey<?, ?, ?>> matched = new HashSet<>();
        // Only changes whose property maps to a binding on this view become overrides, and a later
        // change on the same binding overwrites an earlier one.
        for (StateChange change : base.collectItems()) {
            BindingKey<?, ?, ?> key = propertyReader.findBinding(view, change.property);
            if (key != null) {
                overrides.put(key, change.value);
                matched.add(key);
            }
        }
        // an override whose change the config no longer holds goes, so the app's next set stands
        overrides.keySet().retainAll(matched);
        // The full result is returned, including changes that produced no override.
        return base;
    }

    @Override
    public void refreshState() {
        applyState(buildState());
    }

    private void applyState(NodeSet state) {
        // Going from empty to empty is a no-op, so views with no matches make no logs, dispatches
        // or posts.
        if (snapshot.isEmpty() && state.isEmpty())
            return;
        // Logs the index and the item count of the outgoing snapshot before it is replaced.
        Analytics.logView(STRINGS[5] + this.index + STRINGS[6] + snapshot.collectItems().size(), viewRef.get());
        // The snapshot is set before the children refresh, since a tracker builds its state from
        // its owner's snapshot.
        snapshot = state;
        for (Trackable tracker : children) {
            tracker.refreshState();
        }
        for (StateChange change : snapshot.collectItems()) {
            Analytics.logChange(STRINGS[4], change);
            // Every change's event is dispatched on every apply, even when the same change was
            // applied before.
            this.dispatcher.dispatch(change.getEvent());
        }
        actions = snapshot.listKeyItems();
        // Writing the overrides is posted to the view instead of done inline.
        postApplyBindings();
        version = state.getId();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return this.describe();
    }

    protected List<Trackable> findChildren() {
        List<Trackable> items = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) {
            return items;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Only children the manager accepts get trackers. The index counts all children,
                // including skipped ones, so if child 0 is skipped, child 1 is tracked with index
                // 1.
                if (this.manager.shouldTrack(child)) {
                    items.add(this.manager.trackView(group.getChildAt(i), this, i));
                }
            }
        }
        return items;
    }

    @Override
    public void updateChildren() {
        List<Trackable> oldChildren = this.children;
        this.children = findChildren();
        // The new tree's trackers form the valid set. Old children found there are skipped, and
        // the rest write their overrides once more.
        Set<TrackableHolder> valid = new HashSet<>();
        this.collectChildren(valid);
        for (Trackable child : oldChildren) {
            child.refreshIfNeeded(false, valid);
        }
    }

    @Override
    public void collectChildren(Set<TrackableHolder> acc) {
        // Depth-first: each child is added before its own descendants.
        for (Trackable child : this.children) {
            acc.add(child);
            child.collectChildren(acc);
        }
    }

    private JSONObject describe() throws JSONException {
        // The scheduler is prepared even when the view turns out to be gone.
        scheduler.prepareDescribe();
        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject result = describeView(view);
        JSONArray values = propertyReader.readProperties(view);
        // Must run before values is stored, because it fills each property in place.
        applyValues(view, values);
        if (values.length() == 0)
        {
            Logger.info(TAG, STRINGS[23] + view.getClass().getName());
        }
        JSONArray childrenJson = new JSONArray();
        // Each child's toJson runs describe in turn, so the whole subtree is nested.
        for (TrackableHolder holder : children) {
            childrenJson.put(holder.toJson());
        }
        result.put(STRINGS[24], childrenJson);
        result.put(STRINGS[22], values);
        return result;
    }

    private void applyValues(View view, JSONArray values) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            JSONObject prop = values.getJSONObject(i);
            BindingKey<?, ?, ?> key =
                    this.propertyReader.findBinding(view, prop.getString(STRINGS[2]));
            Object value;
            // A property with no binding gives a null key. buildState never stores a null key, so
            // such a property keeps its read value.
            if (overrides.containsKey(key)) {
                value = overrides.get(key);
            } else {
                value = prop.get(STRINGS[3]);
            }

            prop.put(STRINGS[1], value);
        }
    }

    @Override
    public NodeSet getSnapshot() {
        return snapshot;
    }

    @Override
    public List<AttributeMap> getPaths() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // The owner's steps followed by this view's step, so a view under an owner with two steps
        // gets three.
        List<AttributeMap> paths = new ArrayList<>(this.owner.getPaths());
        paths.add(createPath(view));
        return paths;
    }

    protected AttributeMap createPath(View view) {
        return TargetFactory.create(view.getClass(), STRINGS[7], index);
    }

    private JSONObject describeView(View view) throws JSONException {
        Point offset = ViewGeometry.getOffset(view);
        JSONObject result = new JSONObject();
        // Left and top are the view's own position plus the offset its ancestors add.
        int start = view.getLeft() + offset.x;
        int top = view.getTop() + offset.y;
        result.put(STRINGS[12], start);
        result.put(STRINGS[14], view.getClass().getName());
        result.put(STRINGS[18], AttributeMap.toJsonArray(getPaths()));
        result.put(STRINGS[13], describeGestures(view));
        result.put(STRINGS[11], describeActions(view));
        result.put(STRINGS[17], view.getWidth());
        result.put(STRINGS[10], top);
        result.put(STRINGS[16], view.getHeight());
        result.put(STRINGS[15], ViewGeometry.getTransform(view));
        // Clipping flags are added only for view groups on API 18 and above.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result.put(STRINGS[9], ViewJsonHelper.describe((ViewGroup) view));
        }
        return result;
    }

    private JSONObject describeActions(View view) throws JSONException {
        return new ScrollPositionJson(this, view);
    }

    protected JSONArray describeGestures(View view) {
        JSONArray gestures = new JSONArray();
        // Only clickability is reported here; the method is protected so a subclass can report
        // more.
        if (view.isClickable()) {
            gestures.put(STRINGS[25]);
        }
        return gestures;
    }

    @Override
    public void refreshIfNeeded(boolean parentDirty, Set<TrackableHolder> valid) {
        // Children are always called with parentDirty false, so a frozen child is skipped even
        // when its parent refreshes.
        if (frozen && !parentDirty) {
            return;
        }
        // Trackers outside the valid set rewrite all their overrides.
        if (!valid.contains(this)) {
            this.refreshAll();
        }
        for (Trackable child : this.children) {
            child.refreshIfNeeded(false, valid);
        }
    }

    private void refreshAll() {
        applyBindings(Collections.<BindingKey>emptySet());
    }

    private void applyBindings(Collection<BindingKey> skip) {
        // prepareApply runs even when the view is gone.
        scheduler.prepareApply();
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        // updating is saved and restored rather than cleared, so a nested call doesn't end an
        // outer write early.
        boolean oldUpdating = updating;
        updating = true;
        try {
            if (!overrides.isEmpty()) {
                for (Map.Entry<BindingKey<?, ?, ?>, Object> entry : overrides.entrySet()) {
                    BindingKey handle = entry.getKey();
                    if (skip.contains(handle)) {
                        continue;
                    }
                    // If the current value can't be read or compared, dirty stays true and the
                    // override is written anyway.
                    boolean dirty = true;
                    try {
                        Object current = handle.getValue(view);
                        dirty = !JsonMapper.valuesEqual(current, entry.getValue());
                    } catch (BindingAccessException e) {
                        Logger.warn(TAG, STRINGS[19] + handle.getName(), e);
                    } catch (JSONException e) {
                        Logger.warn(TAG, STRINGS[20] + handle.getName(), e);
                    }
                    // Writing only on a difference means an already-correct value triggers no
                    // setter.
                    if (dirty) {
                        handle.setValue(view, entry.getValue());
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow checked exceptions from the bindings unchanged
            throw sneakyThrow(thrown);
        } finally {
            updating = oldUpdating;
        }
    }

    static void applyBindings(ViewTracker tracker, Collection<BindingKey> skip) {
        // Lets other classes in the package reach the private method.
        tracker.applyBindings(skip);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable leave a method that declares none. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    private void applyKey(final BindingKey handle) {
        // Must be called on the main thread.
        if (!EnvironmentUtils.isMainThread()) {
            throw new IllegalStateException(STRINGS[8]);
        }
        // A binding with no override is left to the app.
        if (!overrides.containsKey(handle)) {
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        // The write is handed to the scheduler as a BindingTask rather than done here.
        scheduler.execute(new BindingTask(this, handle, view));
    }

    private void postApplyBindings() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        scheduler.post(view, new ApplyBindingsTask(this, view));
    }

    @Override
    public void trackMethod(BindingKey key, Method method) {
        // Ignored while this tracker writes its own overrides, or while the same binding is
        // already being handled, so a setter can't loop back into itself.
        if (updating || pending.contains(key)) {
            return;
        }
        try {
            pending.add(key);
            if (Config.recordMethods) {
                MethodRecorder.record(key, method);
            }
            // The override is queued first and the state rebuilt after, so an override the config
            // no longer holds is dropped from the map.
            applyKey(key);
            refreshState();
        } finally {
            // pending is cleared even if the refresh throws, so the binding isn't blocked for
            // good.
            pending.remove(key);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void fireEnterEvents() {
        for (TriggerAction action : this.actions) {
            // Dispatches the events of actions whose trigger equals one fixed table entry.
            if (action.getTrigger().equals(STRINGS[21])) {
                this.dispatcher.dispatch(action.getEvent());
            }
        }
    }

    @Override
    public void fireExitEvents() {
        for (TriggerAction action : this.actions) {
            // Exit events use a different table entry from enter events.
            if (action.getTrigger().equals(STRINGS[0])) {
                this.dispatcher.dispatch(action.getEvent());
            }
        }
    }
}
