package com.apptimize;

import java.lang.reflect.Method;

public interface MethodFilter {
    public abstract void recordCall(Method method, int index, boolean flag);

    public abstract boolean isActive();

    public abstract boolean shouldApply(boolean enabled);
}
