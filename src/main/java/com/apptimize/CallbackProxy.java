/*
 * Holds a target object and its own copy of a name-to-Method map, and calls the method registered
 * under a name with the given arguments.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Calls a registered method of its target by name
public class CallbackProxy {
    private final Object target;
    private final Map<String, Method> methods;

    CallbackProxy(Object target, Map<String, Method> methods) {
        this.target = target;
        // Copied, so methods added to the builder after build do not reach an existing proxy.
        this.methods = new HashMap<>(methods);
    }

    public Object invoke(String name, Object... args) {
        try {
            // An unregistered name gives a null Method and a NullPointerException. An exception
            // thrown by the method itself is rethrown as a RuntimeException whose cause is that
            // exception, and an access failure becomes IllegalStateException.
            return methods.get(name).invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
