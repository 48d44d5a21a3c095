/*
 * Generic callback whose get returns a value of type T.
 */
package com.apptimize;

interface ResultSupplier<T> {
    T get();
}
