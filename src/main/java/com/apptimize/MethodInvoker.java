package com.apptimize;

import java.lang.reflect.Method;

public class MethodInvoker {
    // entry point for generated calls; forwards to the hook registry
    public static Object invoke(Object callObject, Method originalMethod, Object result, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return HookRegistry.dispatch(callObject, originalMethod, result, arg1, arg2, arg3, arg4, arg5);
    }
}
