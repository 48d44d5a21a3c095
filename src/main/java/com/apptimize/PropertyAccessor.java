package com.apptimize;

import java.lang.reflect.Method;

/**
 * An object that can get/set a property on an arbitrary type.
 */
public interface PropertyAccessor<T, V> {
    T getValue(V target);

    void setValue(V target, T value);

    Class<V> getValueType();

    Method getMethod() throws NoSuchMethodException;
}
