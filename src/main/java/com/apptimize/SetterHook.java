package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// Runs after a bound setter: the view's tracker re-applies its overrides
class SetterHook extends HookCallback {
    BindingKey<?, ?, ?> key;
    ViewTrackerManager manager;

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        Trackable tracker = self instanceof View ? manager.getTracker((View) self) : null;
        if (tracker != null) {
            tracker.trackMethod(key, method);
        }
    }
}
