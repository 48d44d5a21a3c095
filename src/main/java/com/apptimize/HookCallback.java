package com.apptimize;

import java.lang.reflect.Method;

/** A callback run when a hooked method is called. */
abstract class HookCallback {
    static boolean singlePass;
    static boolean skipRegistration;

    public abstract void invoke(Method method, Object self, Object[] args);

    void onInvoked(Method method, Object self, Object[] args, Object result) {
        invoke(method, self, args);
    }
}
