/*
 * Implements HookHelper by invoking static methods on a target class, one method per operation.
 * Each call looks its method up again by name and parameter types. Any failure is reported through
 * the context's logger and yields null, which the boolean methods read as false.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Reaches the native engine's helper class, loaded from dex, through reflection.
class ReflectionHelper implements HookHelper {
    private static final String[] names = { "", "", "", "" };
    private final Class<?> target;
    private final AppContext core;

    ReflectionHelper(Class<?> target, AppContext core) {
        this.target = target;
        this.core = core;
    }

    boolean usePrimaryLibrary() {
        // Boolean.TRUE.equals treats a null result from a failed call, or any non-Boolean result,
        // as false.
        return Boolean.TRUE.equals(call(names[0], new Class<?>[0]));
    }

    @Override
    public void recordCall(Method method, int argCount, boolean preventInline) {
        // The return value is ignored, so a failure here shows only in the logger report.
        call(names[1], new Class<?>[] { Method.class, int.class, boolean.class }, method, argCount, preventInline);
    }

    @Override
    public boolean isActive() {
        return Boolean.TRUE.equals(call(names[2], new Class<?>[0]));
    }

    @Override
    public boolean shouldApply(boolean enabled) {
        return Boolean.TRUE.equals(call(names[3], new Class<?>[] { boolean.class }, enabled));
    }

    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            // invoke is given a null receiver, so the looked-up method must be static.
            return target.getMethod(name, types).invoke(null, args);
        } catch (Exception e) {
            core.getLogger().report(HookRegistry.logTag, name, ConditionUtil.describe(e));
            return null;
        }
    }
}
