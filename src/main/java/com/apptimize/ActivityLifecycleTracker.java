/*
 * Installs method hooks on Activity lifecycle methods through HookRegistry and sends each hooked
 * event to one of two listener lists, one for activity events and one for view events. The static
 * block decodes a table of method and class names, and the constructor then hooks methods on
 * Activity itself before trying to load up to two further classes from the given class loader and
 * hooking methods on each one it finds. Hook objects receive this tracker and call its
 * package-private notify methods, which walk the listener lists. A missing class or method is
 * logged, and a one-time warning notes that some hooks are absent.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers hooks on Activity lifecycle methods and forwards the resulting
 * events to the registered listeners.
 */
public class ActivityLifecycleTracker implements ActivityLifecycleSource
{
    /**
     * Log tag for every Logger call in this class; it is set to the simple class name at the end
     * of the static block.
     */
    static final String TAG;

    /**
     * Shared by all trackers; the constructor increments it only when Logger.classInstrumented is
     * nonzero, and the constructor and every notify method read it.
     */
    public static int instanceCount;

    /**
     * Listeners notified of activity lifecycle events
     */
    private List<ActivityLifecycleListener> listeners;
    /**
     * View-event listeners, kept apart from the activity listeners; copy-on-write, so a notify
     * method iterating it never throws if a listener is added meanwhile.
     */
    private List<ViewEventListener> viewHooks;
    /**
     * Set by reportOnce after its warning is logged, so that warning appears at most once per
     * tracker even when several lookups fail.
     */
    private boolean fallbackReported;

    /**
     * Name table filled by the static block; hook registration and logging read it by fixed index,
     * so entries must not be reordered.
     */
    private static final String[] strings;
    static
    {
        // Each slot is decoded once, when the class loads, and the decoded results are interned.
        String[] decoded = new String[20];
        String string;
        string = "";
        decoded[0] = decode(string);
        string = "";
        decoded[1] = decode(string);
        string = "";
        decoded[2] = decode(string);
        string = "";
        decoded[3] = decode(string);
        string = "";
        decoded[4] = decode(string);
        string = "";
        decoded[5] = decode(string);
        string = "";
        decoded[6] = decode(string);
        string = "";
        decoded[7] = decode(string);
        string = "";
        decoded[8] = decode(string);
        string = "";
        decoded[9] = decode(string);
        string = "";
        decoded[10] = decode(string);
        string = "";
        decoded[11] = decode(string);
        string = "";
        decoded[12] = decode(string);
        string = "";
        decoded[13] = decode(string);
        string = "";
        decoded[14] = decode(string);
        string = "";
        decoded[15] = decode(string);
        string = "";
        decoded[16] = decode(string);
        string = "";
        decoded[17] = decode(string);
        string = "";
        decoded[18] = decode(string);
        string = "";
        decoded[19] = decode(string);
        strings = decoded;
        TAG = ActivityLifecycleTracker.class.getSimpleName();
    }

    // Reverses the XOR obfuscation of the string constants
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its position modulo five, so the output has the
        // same length as the input and running the result through again restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The class loader is used only to look up the two class names from the table; the Activity
     * hooks are registered first, whether or not those classes load.
     */
    public ActivityLifecycleTracker(ClassLoader classLoader) {
        // The shared counter is read once here; when it is nonzero, the loop below stops after its
        // first name.
        int instances = instanceCount;
        listeners =
                new CopyOnWriteArrayList<ActivityLifecycleListener>();
        viewHooks =
                new CopyOnWriteArrayList<ViewEventListener>();
        fallbackReported = false;

        // Hooks on Activity go in before any class lookup, so events from them are tracked even if
        // neither class below loads.
        registerHooks();

        String[] classNames = new String[] {
                strings[7],
                strings[5],
        };

        boolean found = false;

        for (String name : classNames) {
            Class<?> klass;
            try {
                klass = classLoader.loadClass(name);

                // hookActivityClass catches its own lookup failures and logs them, so a class that
                // loads counts as found even if some of its methods were missing.
                hookActivityClass(klass);
                found = true;
            }
            catch (ClassNotFoundException e) {
                // A missing class is warned about only while no class has been found yet, and
                // never for the name at index 4.
                if (!found && !name.equals(strings[4])) {
                    reportOnce();
                    Logger.warn(TAG, strings[6] + name, e);
                }
            }

            if (instances != 0) {
                break;
            }
        }

        // The counter grows only when Logger.classInstrumented is nonzero; otherwise it keeps the
        // value read at the start.
        if (Logger.classInstrumented != 0) {
            instanceCount = instances + 1;
        }
    }
    
    /**
     * Register hooks to track Activities.
     */
    private void registerHooks() {
        // All four lookups share one try, so a missing method skips the registrations after it
        // while hooks added before the failure stay in place; this path logs an error without the
        // one-time warning.
        try {
            HookRegistry.addHook(ReflectionUtils.findMethod(Activity.class, strings[18]), new OnCreateHook(this));

            HookRegistry.addHook(ReflectionUtils.findMethod(Activity.class, strings[15]), new OnStartHook(this));

            HookRegistry.addHook(ReflectionUtils.findMethod(Activity.class, strings[17]), new OnStopHook(this));

            HookRegistry.addHook(ReflectionUtils.findMethod(Activity.class, strings[19]), new OnDestroyHook(this));
        }
        catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[16], e);
        }
    }

    @Override
    public void registerActivity(Activity activity)
    {
        try
        {
            // The first method is looked up on the activity's runtime class and the second on
            // Activity with a Bundle parameter; both use ensureHook, whereas the constructor's
            // Activity hooks use addHook.
            HookRegistry.ensureHook(ReflectionUtils.findMethod(activity.getClass(), strings[1]), new OnResumeHook(this));

            HookRegistry.ensureHook(ReflectionUtils.findMethod(Activity.class, strings[2], Bundle.class), new OnSaveStateHook(this));
        }
        catch (NoSuchMethodException e)
        {
            Logger.error(TAG, strings[0], e);
        }
    }

    private void hookActivityClass(Class<?> activityClass) {
        try {
            // The first method takes an Activity parameter and goes through ensureHook; the other
            // three take no parameters and use addHook. Because one try covers all four, a missing
            // method skips the rest and logs the one-time warning before the error.
            HookRegistry.ensureHook(ReflectionUtils.findMethod(activityClass, strings[12], Activity.class), new OnViewCreateHook(this));

            HookRegistry.addHook(ReflectionUtils.findMethod(activityClass, strings[10]), new OnPauseHook(this));

            HookRegistry.addHook(ReflectionUtils.findMethod(activityClass, strings[11]), new OnRestartHook(this));

            HookRegistry.addHook(ReflectionUtils.findMethod(activityClass, strings[9]), new OnDetachHook(this));
        } catch (NoSuchMethodException e) {
            reportOnce();
            Logger.error(TAG, strings[8], e);
        }
    }

    private void hookViewInflater(Object target) {
        // Hooks the (LayoutInflater, ViewGroup, Bundle) method of the target's class.
        try {
            // The method is looked up on the target's runtime class; if it is missing, the
            // one-time warning is logged before the error.
            HookRegistry.addHook(ReflectionUtils.findMethod(target.getClass(),
                    strings[14], LayoutInflater.class,
                    ViewGroup.class, Bundle.class), new OnViewInflateHook(this));
        } catch (NoSuchMethodException e) {
            reportOnce();
            Logger.error(TAG, strings[13], e);
        }
    }

    @Override
    public void addListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    /**
     * View listeners go into their own list, which only the notifyView methods read.
     */
    public void addViewHook(ViewEventListener listener) {
        viewHooks.add(listener);
    }

    /**
     * Iterates a snapshot of the list, so a listener added while this runs is not called in this
     * pass.
     */
    final void notifyStarted(Activity activity) {
        int instances = instanceCount;
        // When the counter read above is nonzero, only the first listener is called; the other
        // notify methods follow the same pattern.
        for (ActivityLifecycleListener l : listeners) {
            l.onStarted(activity);
            if (instances != 0) {
                break;
            }
        }
    }

    final void notifyResumed(Activity activity) {
        int instances = instanceCount;
        for (ActivityLifecycleListener l : listeners) {
            l.onResumed(activity);
            if (instances != 0) {
                break;
            }
        }
    }

    final void notifyStopped(Activity activity) {
        int instances = instanceCount;
        for (ActivityLifecycleListener l : listeners) {
            l.onStopped(activity);
            if (instances != 0) {
                break;
            }
        }
    }

    void notifyDestroyed(Activity activity) {
        int instances = instanceCount;
        for (ActivityLifecycleListener l : listeners) {
            l.onDestroyed(activity);
            if (instances != 0) {
                break;
            }
        }
    }

    void notifySaveState(Activity activity) {
        int instances = instanceCount;
        for (ActivityLifecycleListener l : listeners) {
            l.onSaveState(activity);
            if (instances != 0) {
                break;
            }
        }
    }

    void notifyCreated(Activity activity) {
        int instances = instanceCount;
        for (ActivityLifecycleListener l : listeners) {
            l.onCreated(activity);
            if (instances != 0) {
                break;
            }
        }
    }

    /**
     * View events pass the view as an Object together with its activity; the view listeners decide
     * how to interpret it.
     */
    void notifyViewCreated(Object view, Activity activity) {
        int instances = instanceCount;
        for (ViewEventListener l : viewHooks) {
            l.onViewCreated(view, activity);
            if (instances != 0) {
                break;
            }
        }
    }

    void notifyViewDetached(Object view) {
        int instances = instanceCount;
        for (ViewEventListener l : viewHooks) {
            l.onViewDetached(view);
            if (instances != 0) {
                break;
            }
        }
    }

    void notifyViewAttached(Object view) {
        int instances = instanceCount;
        for (ViewEventListener l : viewHooks) {
            l.onViewAttached(view);
            if (instances != 0) {
                break;
            }
        }
    }

    void notifyViewDestroyed(Object view) {
        int instances = instanceCount;
        for (ViewEventListener l : viewHooks) {
            l.onViewDestroyed(view);
            if (instances != 0) {
                break;
            }
        }
    }

    /**
     * Passes the changed object and the root View to each view listener.
     */
    void notifyViewUpdated(Object view, View rootView) {
        int instances = instanceCount;
        for (ViewEventListener l : viewHooks) {
            l.onViewUpdated(view, rootView);
            if (instances != 0) {
                break;
            }
        }
    }

    /**
     * Every failure path that calls this does so before its own log line, so the general warning
     * comes before the first specific error.
     */
    private void reportOnce() {
        if (!fallbackReported) {
            Logger.warn(TAG, strings[3]);

            fallbackReported = true;
        }
    }
}
