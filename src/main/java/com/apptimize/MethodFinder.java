/*
 * Builds reflective property accessors from a class and a setter name, so binding modules can read
 * and write view properties without compile-time calls. The getter name is derived from the setter
 * name on each read. Any reflective failure surfaces as an IllegalStateException that carries the
 * method name.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A property of a class by its setter name; the getter is get/is plus the same suffix
final class MethodFinder {
    private MethodFinder() {
    }

    /**
     * getMethod finds only public methods, including inherited ones. Any lookup or invocation
     * failure is rethrown unchecked, with the method name as the message.
     */
    private static Object call(Class<?> type, String name, Object target, Class<?>[] params, Object... args) {
        try {
            return type.getMethod(name, params).invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static <T, V> PropertyAccessor<T, V> find(final Class<V> type, final Class<T> valueType, final String setter) {
        return new PropertyAccessor<T, V>() {
            @SuppressWarnings("unchecked")
            @Override
            public T getValue(V target) {
                // Only a leading "set" is replaced, so setTitle becomes getTitle. If no public
                // getTitle() exists, isTitle is tried instead, and if that is also missing, call
                // throws.
                String getter = setter.replaceFirst("^set", "get");
                try {
                    type.getMethod(getter);
                } catch (NoSuchMethodException e) {
                    getter = setter.replaceFirst("^set", "is");
                }
                return (T) call(type, getter, target, new Class<?>[0]);
            }

            @Override
            public void setValue(V target, T value) {
                call(type, setter, target, new Class<?>[]{valueType}, value);
            }

            @Override
            public Class<V> getValueType() {
                return type;
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                // Returns the setter itself, the method that hook registration targets. A missing
                // setter throws NoSuchMethodException directly rather than wrapped.
                return type.getMethod(setter, valueType);
            }
        };
    }
}
