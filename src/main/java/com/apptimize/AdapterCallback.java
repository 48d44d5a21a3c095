package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;

// After setAdapter: keeps the view's tracker as a listener of the new adapter and re-reads its children
class AdapterCallback extends HookCallback {
    final AdapterViewHooks hooks;

    AdapterCallback(AdapterViewHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        Trackable tracker = hooks.manager.getTracker((View) self);
        if (tracker instanceof AdapterViewTracker) {
            hooks.addListener((AdapterView) self, (AdapterViewTracker) tracker);
            hooks.taskDispatcher.post(new NodeRunnable(tracker, tracker));
        }
    }
}
