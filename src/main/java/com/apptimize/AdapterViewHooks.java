/*
 * Installs hooks through HookRegistry on the methods that set an adapter and on several layout
 * methods of ListView, GridView, Gallery and related adapter views, and keeps a list of
 * AdapterViewTracker listeners for each Adapter. The constructor registers every hook, so each new
 * instance adds its own set of hooks. Adapter-setting hooks call back into this object through
 * AdapterCallback, and layout hooks call back through HookHandler. Method names and log messages
 * come from the strings table built in the static initializer, and addListener synchronizes on
 * this object.
 */
package com.apptimize;

import android.os.Build;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hooks adapter and layout methods of {@link android.widget.AdapterView} subclasses
 * and keeps the listeners registered per {@link android.widget.Adapter}.
 */
public class AdapterViewHooks {
    /**
     * Weak keys let an adapter's entry be cleared once the adapter is no longer reachable from
     * anywhere else.
     */
    final Map<Adapter, List<AdapterViewTracker>> adapterListeners = new WeakHashMap<Adapter, List<AdapterViewTracker>>();

    AppContext reporter;

    TaskDispatcher taskDispatcher;
    ViewTrackerManager manager;

    final static String TAG = AdapterViewHooks.class.getSimpleName();

    /**
     * Create a new AdapterViewHooks to add listeners for data changing on an AdapterView.
     */
    public AdapterViewHooks(ViewTrackerManager manager, AppContext reporter) {
        this.manager = manager;
        // The manager's event queue is read once here and kept in the field.
        this.taskDispatcher = manager.getEventQueue();
        this.reporter = reporter;

        // Hook the methods that set the adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hookAdapterMethod(ViewConstants.LIST_ADAPTER_VIEW_CLASS, ListAdapter.class);
        }

        hookAdapterMethod(ListView.class, ListAdapter.class);
        hookAdapterMethod(GridView.class, ListAdapter.class);
        hookAdapterMethod(AbsSpinner.class, SpinnerAdapter.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hookAdapterMethod(ViewConstants.ADAPTER_VIEW_CLASS, Adapter.class);
        }

        registerMethodHooks();
    }

    private void registerMethodHooks() {
        // All lookups share one try block, so the first missing method skips every registration
        // after it, while the hooks already added stay in place.
        try {
            // ListView
            {
                // getDeclaredMethod finds only a method declared on ListView itself, of any
                // visibility, whose parameters are exactly two ints; a method it only inherits is
                // not found.
                Method methodCalled = ListView.class.getDeclaredMethod(strings[10], int.class, int.class);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            {
                Method methodCalled = ListView.class.getDeclaredMethod(strings[6], int.class, int.class);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            {
                Method methodCalled = ListView.class.getDeclaredMethod(strings[3], int.class, int.class);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            {
                Method methodCalled = ListView.class.getDeclaredMethod(strings[8], int.class, int.class);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            // GridView
            {
                Method methodCalled = GridView.class.getDeclaredMethod(strings[9], int.class, int.class);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            {
                Method methodCalled = GridView.class.getDeclaredMethod(strings[2], int.class, int.class);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            {
                Method methodCalled = GridView.class.getDeclaredMethod(strings[7], int.class, int.class);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            // Gallery
            {
                // Unlike the lookups above, the Gallery lookups take no parameters.
                Method methodCalled = Gallery.class.getDeclaredMethod(strings[5]);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }

            {
                Method methodCalled = Gallery.class.getDeclaredMethod(strings[11]);
                HookRegistry.addHookWithParams(methodCalled, new HookHandler(this));
            }
        } catch (NoSuchMethodException e) {
            // A failure here is reported as HOOK_FAILED and also logged, whereas hookAdapterMethod
            // only logs.
            reporter.getEventReporter().report(EventType.HOOK_FAILED, e);
            Log.error(TAG, strings[4], e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Adapter> void hookAdapterMethod(Class<? extends AdapterView<T>> targetAdapterView, Class<T> adapterType) {
        try {
            // getMethod finds public methods, including inherited ones, so a subclass resolves a
            // method declared on a superclass; the parameter type must equal adapterType exactly.
            Method methodCalled = targetAdapterView.getMethod(strings[1], adapterType);
            // Each call has its own try block, so a missing method on one view class does not stop
            // the other classes from being hooked.
            HookRegistry.addHookWithParams(methodCalled, new AdapterCallback(this));
        } catch (NoSuchMethodException e) {
            Log.error(TAG, strings[0], e);
        }
    }

    /**
     * Add an {@link AdapterViewTracker} for data changing on the given {@link android.widget.AdapterView}.
     * <p/>
     * The listener is kept per adapter; nothing is added when the view has no adapter.
     */
    synchronized public void addListener(AdapterView target, AdapterViewTracker listener) {
        // Listeners are keyed by the view's current adapter: a listener added while the view has
        // no adapter is dropped, and a listener added twice is stored twice.
        Adapter adapter = target.getAdapter();
        if (adapter == null) {
            return;
        }

        List<AdapterViewTracker> listeners = adapterListeners.get(adapter);
        if (listeners == null) {
            listeners = new ArrayList<AdapterViewTracker>();
            adapterListeners.put(adapter, listeners);
        }

        listeners.add(listener);
    }

    /**
     * The indices are fixed positions, shared by the hook lookups and the log messages above.
     */
    private static final String[] strings;

    static {
        String[] encryptedStrings = new String[]{
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };
        int s = 0;
        // Every char of each entry is XORed with a mask chosen by its index mod 5. For example,
        // index 7 gives 7 % 5 = 2 and so mask 43. Each result is interned and written back into
        // the same array, which then becomes strings.
        for (String e : encryptedStrings) {
            char[] chars = e.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 21;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[i] ^= mask;
            }
            encryptedStrings[s++] = new String(chars).intern();

        }
        strings = encryptedStrings;
    }
}
