package com.apptimize;

import java.lang.reflect.Method;

public class MethodInvoker {
    // entry point for generated calls; forwards to the hook registry
    public static Object invoke(Object callObject, Method originalMethod, Object parameter1, Object parameter2, Object parameter3, Object parameter4, Object parameter5, Object parameter6) {
        return HookRegistry.dispatch(callObject, originalMethod, parameter1, parameter2, parameter3, parameter4, parameter5, parameter6);
    }
}
