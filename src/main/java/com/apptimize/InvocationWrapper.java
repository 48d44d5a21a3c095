/*
 * Holds one call's method, receiver, result and arguments until call() hands them to
 * HookRegistry.invokeHooks and returns whatever that yields.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

// Runs the hooks of one dispatched call.
class InvocationWrapper implements Callable<Object> {
    private final Method method;
    private final Object self;
    private final Object result;
    private final Object[] args;

    InvocationWrapper(Method method, Object self, Object result, Object[] args) {
        this.method = method;
        this.self = self;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        // invokeHooks takes the receiver first, then the method, result and args, which differs
        // from the constructor's order.
        return HookRegistry.invokeHooks(self, method, result, args);
    }
}
