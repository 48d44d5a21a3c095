/*
 * Looks up an integer value by string key; the result may be null.
 */
package com.apptimize;

public interface ValueStore {
    Integer getValue(String key);
}
