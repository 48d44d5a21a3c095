/*
 * An interface declaring three hook operations; implementations supply all of the behaviour, and
 * none is defined here.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface HookHelper {
    public abstract void recordCall(Method method, int argCount, boolean preventInline);

    public abstract boolean isActive();

    public abstract boolean shouldApply(boolean enabled);
}
