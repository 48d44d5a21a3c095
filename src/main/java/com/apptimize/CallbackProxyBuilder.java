/*
 * Collects named methods for one target object, making each method accessible as it is registered,
 * and builds a CallbackProxy from them.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CallbackProxyBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    public CallbackProxyBuilder(Object target) {
        this.target = target;
    }

    public CallbackProxyBuilder forMethod(String name, Method method) {
        // Made accessible at registration time, so CallbackProxy can call private methods without
        // extra setup.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public CallbackProxy build(AppContext appContext) {
        // CallbackProxy copies the map, so later forMethod calls affect only proxies built after
        // them.
        return new CallbackProxy(target, methods);
    }
}
