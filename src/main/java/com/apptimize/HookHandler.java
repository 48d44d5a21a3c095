package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.List;

// After an adapter view lays out its items: the listeners of its adapter re-read their children
class HookHandler extends HookCallback {
    final AdapterViewHooks hooks;

    HookHandler(AdapterViewHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        List<AdapterViewTracker> listeners = hooks.adapterListeners.get(((AdapterView) self).getAdapter());
        if (listeners == null) {
            return;
        }
        for (AdapterViewTracker listener : listeners) {
            hooks.taskDispatcher.post(new NodeRunnable(listener, listener));
        }
    }
}
